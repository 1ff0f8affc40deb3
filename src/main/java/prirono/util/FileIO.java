/*
 * Static helpers that move bytes between files, streams and RingBuffers. Read paths open a
 * FileInputStream, pass it to RingBuffer.readFrom with the clip and the flag true, and close it in
 * a finally block. readStream sizes its buffer with MathUtil.clamp of available() against 256 and
 * clip. writeFile writes one slice of an array to the destination and deletes that file whenever
 * the write or the close throws.
 */
package prirono.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class FileIO
{
  
  /**
   * The loop is needed because RandomAccessFile.read may return fewer bytes than asked. It stops
   * when the array is full or read returns -1, so a result below ans.length means end of file came
   * first.
   */
  public static int readFully(final RandomAccessFile arg,
			      final byte[] ans)
    throws IOException
  { int read,offset=0;
    while (offset < ans.length &&
	   (read = arg.read(ans,offset,ans.length-offset)) >= 0)
      offset += read;
    return offset; }
  
  public static int readInto(final RingBuffer b,
			     final File arg,
			     final int clip)
    throws IOException
  { final FileInputStream input = new FileInputStream(arg);
    try { return b.readFrom(input,clip,true); }
    finally { closeStream(input); }}
  
  /**
   * Returns false only when close throws. A null stream counts as closed.
   */
  public static boolean closeStream(final InputStream arg)
  { boolean ans = true;
    if (arg != null)
      { try { arg.close(); }
        catch (final IOException ignoreMe) { ans = false; }}
    return ans; }
  
  public static RingBuffer readStream(final InputStream input,
                                      final int clip)
    throws IOException
  { final RingBuffer buf = new RingBuffer(MathUtil.clamp(input.available(),
                                                        256,
                                                        clip));
    buf.readFrom(input,clip,true);
    return buf; }
  
  public static RingBuffer readFile(final File src,final int clip)
    throws IOException
  { final FileInputStream useInput = new FileInputStream(src);
    try { return readStream(useInput,clip); }
    finally { closeStream(useInput); }}
  
  /**
   * Any IOException from close is swallowed, and a null file is ignored.
   */
  public static void closeFile(final RandomAccessFile arg)
  { if (arg != null)
      { try { arg.close(); }
        catch (final IOException ignoreMe) { }}}

  public static void writeText(final String text,final File file)
    throws IOException
  { writeBytes(BaseEncoder.toBytes(text),file); }
  
  public static byte[] readBytes(final InputStream input,
                                 final int clip)
    throws IOException
  { return readStream(input,clip).takeBytes(); }

  public static RingBuffer readFromSource(final BaseInputStream source,
                                          final int clip)
    throws IOException
  { return readStream(source,clip); }

  public static void writeBytes(final byte[] bytes,
                                final File file)
    throws IOException
  { writeFile(bytes,0,bytes.length,file); }
  
  public static void writeFile(final byte[] bytes,
			       final int offset,final int total,
			       final File dst)
    throws IOException
  { boolean ok = false;
    final FileOutputStream output = new FileOutputStream(dst);
    // Note : finally-clause is used in order to ensure that the file is deleted if an unexpected Throwable (e.g., a ThreadDeath) is thrown:
    try { output.write(bytes,offset,total);
          ok = true; }
    finally
    { try { output.close(); }
      catch (final Throwable failure) { ok = false;
                                        throw failure; }
      finally { if (!ok) dst.delete(); }}}
  
}
