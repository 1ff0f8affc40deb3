/*
 * Splits a string on one delimiter character and skips empty pieces, so runs of delimiters and
 * delimiters at either end yield no tokens. hasMoreTokens scans ahead once and caches the span it
 * found until nextToken consumes it. Scanning resumes just past the last returned token.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.CipherException;

public final class CharTokenizer implements CollectionCursor {

   @Override
   public int size() {
      if (total == -1) {
         countAll();
      }
      return total;
   }

   public CharTokenizer(String str,char delimiter) {
      if (str == null) {
         throw new NullPointerException();
      }
      this.delimiter = delimiter;
      text = str;
   }

   private int count;

   private boolean hasToken;
   private void countAll() {
      int end;
      int start = 0;
      int retval = 0;
      while ((end = text.indexOf(delimiter,start)) >= 0) {
         if (end != start) {
            retval++;
         }
         start = end + 1;
      }
      // Counts non-empty pieces over the whole text, whatever the cursor position. For "a,,"
      // followed by "b", "a" is counted at the first comma, the empty piece is skipped and "b" is
      // added as the unterminated tail, giving 2; "a," gives 1.
      total = (start == text.length()) ? retval : (retval + 1);
   }

   public String nextToken() {
      if (!started) {
         scan();
      }
      if (!hasToken) {
         throw new NoSuchElementException();
      }
      exhausted = false;
      // Clearing started makes the next hasMoreTokens or nextToken scan again from lastEnd+1.
      started = false;
      lastStart = tokenStart;
      lastEnd = tokenEnd;
      count++;
      return text.substring(lastStart,lastEnd);
   }

   private boolean started = false;
   private boolean scan() {
      started = true;
      int start = lastEnd + 1;
      int end;
      while (true) {
         end = text.indexOf(delimiter,start);
         // Stops only when no delimiter remains and start is past the text; otherwise the rest
         // becomes a final token.
         if ((end < 0) && (start >= text.length())) {
            break;
         }
         if ((end >= 0) && (end == start)) {
            // A delimiter right at start is skipped one character at a time. In "a,,b", after "a"
            // the scan starts at 2, skips it and finds "b" at 3.
            start++;         } else {
            hasToken = true;
            tokenStart = start;
            tokenEnd = (end < 0) ? text.length() : end;
            return true;
         }
      }
      hasToken = false;
      return false;
   }

   public boolean hasMoreTokens() {
      return started ? hasToken : scan();
   }

   final private String text;
   private boolean exhausted = false;
   private int tokenStart = 0;
   private int tokenEnd = 0;
   private int lastStart = -1;
   @Override
   public Object next() {
      return nextToken();
   }

   private int total = -1;
   private int lastEnd = -1;
   @Override
   public Object current() {
      // current is not supported and always throws.
      throw new CipherException();
   }

   private final char delimiter;
   @Override
   public boolean hasNext() {
      return hasMoreTokens();
   }

}
