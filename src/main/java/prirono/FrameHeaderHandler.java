package prirono;

public class FrameHeaderHandler implements Runnable {

    /**
     * Incomplete results are handled as they are. A complete result ends with 40104 if the buffer
     * check fails, otherwise with 40001.
     */
    public void run() {
        if (!result.isComplete()) {
            ContentStream.handleResult(owner, result);
        } else if (!ContentStream.checkBuffer(owner, result.getBuffer())) {
            ContentStream.checkCode(owner, 40104);
        } else {
            ContentStream.checkCode(owner, 40001);
        }
    }

    final ContentStream owner;
    private final BufferedStream result;

    FrameHeaderHandler(ContentStream owner, BufferedStream result) {
        this.owner = owner;
        this.result = result;
    }
}
