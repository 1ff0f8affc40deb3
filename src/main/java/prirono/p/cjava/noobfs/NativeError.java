/*
 * Unchecked error that keeps a numeric code and the raw message; its text comes from
 * createMessage, which NativeIOException uses too.
 */
package prirono.p.cjava.noobfs;

public final class NativeError extends RuntimeException {
  public final int errorcode;
  public final String file = null;
  public final String msg;

  /**
   * A non-null infile adds an "infile: " prefix, a null message gives "Error N" (or "infile: error
   * N"), and a code of -1 leaves out the bracketed code; (null, 5, "bad") gives "[5] bad".
   */
  public static String createMessage(String infile, int aerrorcode, String amsg) {
    String what;
    if (infile == null) {
      if (amsg == null) {
        what = "Error " + aerrorcode;
      } else if (aerrorcode != -1) {
        what = "[" + aerrorcode + "] " + amsg;
      } else {
        what = amsg;
      }
    } else {
      if (amsg == null) {
        what = infile + ": error " + aerrorcode;
      } else if (aerrorcode != -1) {
        what = infile + ": [" + aerrorcode + "] " + amsg;
      } else {
        what = infile + ": " + amsg;
      }
    }
    return what;
  }

  public NativeError(int errorcode, String message) {
    super(createMessage(null, errorcode, message));
    this.errorcode = errorcode;
    msg = message;
  }

}
