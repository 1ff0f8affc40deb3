/*
 * Writer that forwards each character write to a TextAppender; Writer's other write overloads
 * reach the overridden ones. flush and close do nothing, since this class keeps no buffer or
 * resource.
 */
package prirono.util;

import java.io.Writer;

public final class WriterAdapter
  extends Writer
{
  private final TextAppender target;
  
  @Override public void write(final String arg,final int from,final int count)
  { target.appendSubstring(arg,from,count); };
  
  @Override public void write(final int ch) { target.appendChar((char) ch); };
  
  @Override public void write(final char[] b,final int off,final int length)
  { target.appendChars(b,off,length); };
  
  public WriterAdapter(final TextAppender sb) { this.target = sb; };
  
  @Override public void flush() { };
  
  @Override public void close() { };
  
}
