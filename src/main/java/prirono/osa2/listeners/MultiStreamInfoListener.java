/*
 * Callbacks receiving stream id and index arrays, or a base stream URL with its index and URL
 * list.
 */
package prirono.osa2.listeners;

public interface MultiStreamInfoListener {
    public void gotMultiStreamInfo(String[] streamIds, int[] sdStreamIndexes);
    public void gotBaseStreamInfo(String baseStreamURL, int baseStreamIndex, String sdStreamsUrlList);
}
