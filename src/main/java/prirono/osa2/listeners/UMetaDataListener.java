/*
 * Callback that receives a tag string with its raw byte array.
 */
package prirono.osa2.listeners;

public interface UMetaDataListener
{
    public void gotUMetaData(String tag, byte[] data);
}
