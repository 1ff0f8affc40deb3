/*
 * Single-method contract: write a rendering into the given TextAppender and return an appender.
 */
package prirono.util;

public interface Transformer2 {
  public TextAppender transform(TextAppender lb);
}
