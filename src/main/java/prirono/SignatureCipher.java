/*
 * Byte sink that feeds written data into a java.security.Signature set up from exactly one key: a
 * public key puts it in verify mode, a private key in sign mode. reset reinitializes the signature
 * the same way, which discards any data fed so far. Checked signature exceptions are rethrown
 * unchecked.
 */
package prirono;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public abstract class SignatureCipher extends SerialBlock {
  protected final int blockSize;
  protected final PublicKey publicKey;
  protected final PrivateKey privateKey;
  protected final Signature signature;

  /**
   * Passing both keys or neither throws KeyException; an invalid key surfaces from initVerify or
   * initSign.
   */
  public SignatureCipher(int blockSize, Signature signature, PublicKey publicKey, PrivateKey privateKey) throws KeyException {
    this.blockSize = blockSize;
    this.publicKey = publicKey;
    this.privateKey = privateKey;
    this.signature = signature;
    if (publicKey != null) {
      if (privateKey != null) {
        throw new KeyException("Both public and private");
      }
      signature.initVerify(publicKey);
    } else if (privateKey != null) {
      signature.initSign(privateKey);
    } else {
      throw new KeyException("Neither public nor private");
    }
  }

  public final int length() {
    return this.blockSize;
  }

  public final void reset() {
    try {
      if (this.publicKey != null) {
        this.signature.initVerify(this.publicKey);
      } else {
        this.signature.initSign(this.privateKey);
      }
    } catch (InvalidKeyException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the requested count, not anything measured by the signature.
   */
  public final int writeBytes(byte[] block, int offset, int blockSize) {
    try {
      this.signature.update(block, offset, blockSize);
      return blockSize;
    } catch (SignatureException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only the low eight bits are used, e.g. 0x1FF feeds 0xFF.
   */
  public final int writeByte(int i) {
    int length = 1;
    try {
      this.signature.update((byte) i);
      return length;
    } catch (SignatureException e) {
      throw new RuntimeException(e);
    }
  }
}
