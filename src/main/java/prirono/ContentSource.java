package prirono;

import prirono.util.ByteSequence;
import prirono.util.RingBuffer;

/**
 * What a read stream's owner has for the client: the bytes written to the owner that wait there
 * to be fetched.
 */
final class ContentSource
{
  private final DuplexChannel owner;

  private ContentSource(DuplexChannel owner)
  {
    this.owner = owner;
  }

  static ContentSource forOwner(DuplexChannel owner)
  {
    return new ContentSource(owner);
  }

  /**
   * Takes every waiting byte out of the owner, so each fetch gets only what came after the last
   * one; an owner with nothing waiting gives an empty body.
   */
  ByteSequence content()
  {
    RingBuffer body = new RingBuffer();
    body.appendFrom(DuplexChannel.outgoingOf(this.owner));
    return body;
  }
}
