package prirono;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import prirono.util.ByteInput;
import prirono.util.ByteSink;
import prirono.util.ByteSource;
import prirono.util.ByteWriter;

/**
 * Signature cipher with a fixed 256-byte signature size, passed to the superclass.
 */
public final class RawSignatureVerifier extends SignatureCipher {
    @Override
    public void writeTo(ByteSink out) {
        try {
            out.writeBytes(this.signature.sign());
        } catch (SignatureException e) {
            // writeSignature declares no checked exceptions, so a signing failure is rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean readFrom(ByteSource in) {
        boolean valid = false;
        // Reads at most 256 bytes. Only the count actually read is verified.
        byte[] signatureBytes = new byte[256];
        int length = ((ByteInput) in).read(signatureBytes);

        try {
            valid = this.signature.verify(signatureBytes, 0, length);
        } catch (SignatureException e) {
            // On a SignatureException the signature state is reset and false is returned instead
            // of throwing.
            this.reset();
        }

        return valid;
    }

    RawSignatureVerifier(Signature signature, PublicKey publicKey, PrivateKey privateKey) throws KeyException {
        super(256, signature, publicKey, privateKey);
    }
}
