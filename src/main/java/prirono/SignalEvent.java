/*
 * A KeyedValue that pairs a status code with a payload. toString prints the code's description
 * alone when the payload is that same String object, not merely equal text. Otherwise it prints
 * the description inside "{#...}" followed by the payload.
 */
package prirono;

/**
 * Signal event
 *
 */
public final class SignalEvent implements KeyedValue {
  private final int code;
  private final Object payload;
  SignalEvent(final int code, final Object payload) { this.code=code; this.payload=payload; }
  @Override
  public String toString() {
    final String code = StatusCodes.describe(this.code);
    return code==this.payload ? code : "{#"+code+"}"+this.payload;
  }
  @Override
  public Object getValue2() {
    return this.payload;
  }
  @Override
  public int getResultCode() {
    // The result code is the status code.
    return this.code;
  }
}
