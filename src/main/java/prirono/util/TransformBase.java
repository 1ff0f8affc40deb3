package prirono.util;

/**
 * Base class whose toString renders itself through transform.
 */
public abstract class TransformBase implements Transformer2 {
  @Override
  public final String toString() {
    // toString is final, so subclasses change their text only through transform.
    return transform(new TextBuffer()).toString();
  }
}
