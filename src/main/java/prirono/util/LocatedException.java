/*
 * Exception whose text is an optional prefix, typically a Labeled source's label, followed by the
 * message. A prefix of up to 100 characters is joined with ": ", and a longer one with ":" and a
 * newline so it sits on its own line. The cause lives in this class's own field, set through the
 * overridden initCause, which may be called repeatedly. When a cause is set, toString shows it in
 * place of the message.
 */
package prirono.util;

import prirono.util.xml.XmlAttributed;

public class LocatedException
  extends Exception
{
  
  private Throwable cause = null;
  private String prefix;
  private final String message;
  
  @Override public final String getMessage() { return prefixText() + message; };
  
  public LocatedException(final Labeled owner,final String theMessage)
  { this(owner != null?owner.getLabel2():null,
         theMessage); }
  
  @Override public final String toString() { return prefixText() + (cause != null?cause.toString():message); };
  
  private String prefixText() { return prefix == null?
                                  "":
                                  prefix.length() <= 100?
                                    prefix + ": ":
                                    prefix + ":\n"; };

  public LocatedException(final String thePrefix,
                          final String theMessage)
  { super(theMessage);
    prefix = thePrefix;
    message = theMessage; };
  
   /**
    * withDefaultPrefix keeps an existing prefix. withPrefix overwrites the prefix unless source is
    * null.
    */
   public final LocatedException withDefaultPrefix(final Labeled source)
   { if (prefix == null) prefix = source.getLabel2();
     return this; };
  
   public final LocatedException withPrefix(final Labeled source)
   { if (source != null) prefix = source.getLabel2();
     return this; };
  
  @Override public final Throwable getCause() { return cause; };
  
  public LocatedException(final String arg) { super(arg);
                                             message = arg;
                                             this.prefix = null; };
  
  public LocatedException(final XmlAttributed owner,
                          final String name,
                          final String content) { this(owner.getNode(name),content); }
  
  @Override public final Throwable initCause(final Throwable cause) { this.cause = cause;
                                                    return this; }
  
}
