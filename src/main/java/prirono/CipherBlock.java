package prirono;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import prirono.util.ByteSource;
import prirono.util.ByteSink;
import prirono.util.RingBuffer;

public final class CipherBlock extends SerialBlock {
	@Override
	public int length() {
		// 48 bytes per block, the size writeTo always emits.
		return 2 * 24;
	}

	@Override
	public boolean readFrom(ByteSource in) {
		// Write-only block: reading always throws.
		throw new CipherException();
	}

	@Override
	public void reset() {
	}

	@Override
	public int writeBytes(byte[] buf, int off, int n) {
		return buffer.writeBytes(buf, off, n);
	}

	@Override
	public int writeByte(int c) {
		return buffer.writeByte(c);
	}

	@Override
	public void writeTo(ByteSink out) {
		byte[] encryptedData;
		try {
			encryptedData = cipher.doFinal(buffer.toByteArray());
		} catch (IllegalBlockSizeException e) {
			Log2.log(("{%]qCy"
					+ e.getMessage()), 10, "{%]FPu");
			encryptedData = null;
		} catch (BadPaddingException e) {
			Log2.log(("{%]jUu"
					+ e.getMessage()), 10, "{%]FPu");
			encryptedData = null;
		}
		// The output is always length() bytes: failed or wrongly sized cipher output is replaced
		// by the same number of random bytes.
		if (encryptedData != null && encryptedData.length == length())
			out.writeBytes(encryptedData);
		else {
			// fall back to random bytes of the expected length
			encryptedData = new byte[length()];
			CryptoProvider.getInstance().getRandom()
					.nextBytes(encryptedData);
			out.writeBytes(encryptedData);
		}
	}

	private final RingBuffer buffer = new RingBuffer();

	private final Cipher cipher;

	public CipherBlock(Cipher cipher) {
		this.cipher = cipher;
	}
}
