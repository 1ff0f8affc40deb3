/*
 * Holds a caller's byte array by reference and reports that array's length as ByteData.
 */
package prirono.util;

public final class ByteArrayHolder
  implements ByteData
{
  
  byte[] data;
  
  public ByteArrayHolder(final byte[] arg) { this.data = arg; }  

  @Override public int length() { return data.length; }
}
