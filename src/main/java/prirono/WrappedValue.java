/*
 * Holds one final value; toString appends a fixed suffix to value.toString().
 */
package prirono;

public final class WrappedValue
    extends Monitor {

  @Override
  public String toString() {
    return (value.toString() + "{%]CVz");
  }

  public WrappedValue(Object v) {
    this.value = v;
  }

  public final Object value;

}
