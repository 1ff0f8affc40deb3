/*
 * Adapts a MessageDigest to FixedBlock. The write methods feed bytes to the digest and return how
 * many were taken. read2 writes the finished capacity-byte hash at off, and MessageDigest.digest
 * also resets the digest for the next message. getBytes does the same into the inherited buffer.
 */
package prirono;

import java.security.DigestException;
import java.security.MessageDigest;

public final class DigestHasher
    extends FixedBlock {

  @Override
  public int writeBytes(byte[] src) {
    digest.update(src);
    return (src.length);
  }

  final MessageDigest digest;

  DigestHasher(int length,
      MessageDigest digest,
      int margin) {

    super(length, margin);
    this.digest = digest;
    // The digest length, if known, must match the requested length
    int digestLength = digest.getDigestLength();
    // getDigestLength() returns 0 when the provider does not report a length, so only a reported
    // length is checked.
    Preconditions.checkArgument(digestLength == 0 || digestLength == length);
  }

  @Override
  public final void reset() {
    digest.reset();
  }

  @Override
  public int read2(byte[] buf, int off) {
    try {
      // digest(buf, off, len) throws DigestException if len is too small, so the checked exception
      // is rethrown unchecked.
      Preconditions.checkState(digest.digest(buf, off, capacity) == capacity);
    } catch (DigestException cause) {
      throw (new RuntimeException(cause));
    }
    return (capacity);
  }

  @Override
  public int writeByte(int b) {
    digest.update((byte)b);
    return 1;
  }

  @Override
  public int writeBytes(byte[] buf, int off, int length) {
    digest.update(buf, off, length);
    return (length);
  }

  @Override protected byte[] getBytes() {
    read2(buffer, 0);
    return(buffer);
  }
}
