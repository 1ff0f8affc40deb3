/*
 * IOException counterpart of NativeError: the message is formatted by NativeError.createMessage,
 * and the code and raw message are kept in fields.
 */
package prirono.p.cjava.noobfs;

import java.io.IOException;

public final class NativeIOException extends IOException {
  public final int errorcode;
  public final String file = null;
  public final String msg;

  public NativeIOException(int errorcode, String message) {
    super(NativeError.createMessage(null, errorcode, message));
    this.errorcode = errorcode;
    msg = message;
  }
}
