/*
 * Checked exception whose message is either given directly or built by appending a status code to
 * a text code.
 */
package prirono.p.cjava.noobfs;

public final class AuthenticateException extends Exception {

  public AuthenticateException(String msg) {
    super(msg);
  }

  /**
   * The two parts are joined with no separator, so ("E", 401) gives the message "E401".
   */
  public AuthenticateException(String code, int statusCode) {
    this(code + statusCode);
  }


}
