/*
 * Callback receiving a text buffer with its transform, log record packet and time.
 */
package prirono;

import prirono.util.TextBuffer;

public interface MessageHandler {
  void onMessage(TextTransform transform, TextBuffer text, LogRecordPacket packet, long time);
}
