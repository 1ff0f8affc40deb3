package prirono;

/**
 * Message carrying a tag and, depending on the tag's last character, the source's string form, the source
 * itself or its class.
 */
public final class MessageKey extends prirono.util.TransformBase implements KeyedValue, ResultSource {

  public MessageKey(StateReader key, String tag) {
    this.hash = key.getStateCode();
    this.value = key.getValue();
    // A null or empty tag becomes the single marker with an empty source, so it renders as
    // nothing.
    if (tag == null || tag.length() == 0) {
      tag = "\uee11";
      this.source = "";
    } else {
      // The last character chooses what is kept: the string form, the object, or its class. Any
      // other tag keeps nothing and prints whole.
      switch (tag.charAt(tag.length() - 1)) {
      case '\uee11':
        source = key.toString();
        break;
      case '\uee55':
        source = key;
        break;
      case '\ueecc':
        source = key.getClass();
        break;
      default:
        source = null;
        break;
      }
    }
    this.tag = tag;
  }

  @Override
  public Object getValue() {
    return value;
  }

  @Override
  public int getResultCode() {
    return hash;
  }

  /**
   * Render stateless message to string
   * 
   * @param yb The buffer to write to
   */
  @Override
  public void appendDescription(prirono.util.TextAppender yb) {
    int index = tag.length() - 1;
    switch (tag.charAt(index)) {
    case '\uee11':
    case '\uee55':
      // The marker character itself is never printed.
      yb.appendSubstring(tag, 0, index);
      yb.appendObject(source);
      break;
    case '\ueecc': {
      yb.appendSubstring(tag, 0, index);
      // The source is a Class here, set by the constructor for the same marker.
      yb.appendOrNull(((Class<?>) source).getCanonicalName());
    }
      break;
    default:
      yb.appendOrNull(tag);
      break;
    }
  }

  /**
   * Render object
   * 
   * @param yb The buffer to write to
   * @return The buffer
   */
  @Override
  public prirono.util.TextAppender transform(prirono.util.TextAppender yb) {
    yb.appendChar('[');
    appendDescription(yb);
    yb.appendChar(']');
    return yb.appendObject(value);
  }

  @Override
  public Object getValue2() {
    return this;
  }

  private final int    hash;
  final String tag;
  final Object         source;
  public final Object  value;

}
