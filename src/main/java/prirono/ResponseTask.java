package prirono;

/**
 * Runs the {@code POST}.
 * 
 */
public class ResponseTask implements Runnable {
    final HttpUploadStream owner;

    @Override
    public void run() {
        // Builds the POST from the client's buffer sizes after stopPrimary(), then starts it with
        // the write-done task.
        HttpRequestHeader request = HttpUploadStream.buildPostFor(owner,
                PeerSession.getBufferSizes(HttpUploadStream.getClient(owner))
                        .getWriteState());
        HttpUploadStream.startPost(owner, request, HttpUploadStream
                .getWriteDoneTask(owner));
    }

    ResponseTask(HttpUploadStream u) {
        owner = u;
    }
}
