package prirono;

import prirono.util.TextBuilder;

/**
 * Callback for one packet, with its text, transform and time.
 */
public interface MessageHandler {
  void onMessage(TextTransform transform, TextBuilder text, Packet2 packet, long time);
}
