/*
 * Wraps a java.security.Signature with a public and a private key, passing tag 40 to
 * SignatureCipher. readFrom reads an encoded signature from the stream into a fixed buffer and
 * verifies it against the data already fed to the Signature. writeTo signs that data and writes
 * the encoded result. Read failures reset the cipher and report false. Signing failures are
 * rethrown unchecked.
 */
package prirono;

import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.ByteSource;
import prirono.util.ByteWriter;
import prirono.util.EndOfInputException;

public final class SignatureVerifier extends SignatureCipher
{
	@Override
	public boolean readFrom(final ByteSource bufferedStream)
	{
		boolean result = false;
		// Without a public key nothing is read from the stream, and the result is false.
		if(publicKey != null)
		{
			// The decoded signature must fit in this 48-byte buffer.
			final byte[] blob = new byte[48];
			final int decodedSize;
			try
			{
				// The stream must actually be a ByteReader, or the cast throws ClassCastException.
				// The call returns how many bytes of blob it filled.
				decodedSize = AsnSignature.encodeSignature((ByteReader) bufferedStream, blob, 0);
			}
			catch(final EndOfInputException ioe)
			{
				reset();
				// Running out of input resets the cipher and reports the signature as not
				// verified.
				return result;
			}
			try
			{
				// Only the first decodedSize bytes of blob are checked, against the data
				// previously supplied to the Signature.
				result = signature.verify(blob, 0, decodedSize);
			}
			catch(final SignatureException sx)
			{
				// A malformed signature is logged and reset, and false is returned instead of an
				// exception.
				Log2.log((Object)("{%]mpC" + sx.getMessage()), 12, "{%]wQI");
				reset();
			}
		}
		return result;
	}

	@Override
	public void writeTo(final ByteSink bufferedStream)
	{
		try
		{
			// Per the JCA contract, sign() also resets the Signature, so the next use starts from
			// freshly supplied data.
			final byte[] signatureData = signature.sign();
			AsnSignature.parseSignature(signatureData, 0, signatureData.length, bufferedStream);
		}
		catch(final SignatureException sx)
		{
			// The checked SignatureException is wrapped, so callers of writeTo see an unchecked
			// exception.
			throw new RuntimeException(sx);
		}
	}

	SignatureVerifier(final Signature sigCipher, final PublicKey publicKey,
	                  final PrivateKey privateKey) throws KeyException
	{
		super(40, sigCipher, publicKey, privateKey);
	}
}
