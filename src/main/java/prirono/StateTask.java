package prirono;

public class StateTask implements Runnable {

    /**
     * Incomplete results are logged and handled. A frame is handled, its stream finished, and the
     * channel released. End of stream closes. Anything else sets the expected size and starts
     * writing the body, if any.
     */
    public void run() {
        if (!HttpResponseWriter.readerOf(owner).isComplete()) {
            Log2.log((Object) ("{%]r+V" + HttpResponseWriter.readerOf(owner).describe()), 10, "{%]kIw");
            HttpResponseWriter.handleResult(owner, (StateReader) HttpResponseWriter.readerOf(owner));
        } else if (HttpResponseWriter.readerOf(owner).isFrame()) {
            HttpResponseWriter.handleFrame(owner, HttpResponseWriter.streamOf(owner));
            HttpResponseWriter.streamOf(owner).finish();
            DuplexChannel.release(HttpResponseWriter.ownerOf(owner));
        } else if (HttpResponseWriter.readerOf(owner).isEndOfStream()) {
            HttpResponseWriter.endStreamOf(owner);
        } else {
            HttpResponseWriter.setExpected(owner, HttpResponseWriter.readerOf(owner).getExpected());
            HttpResponseWriter.setWriting(owner, true);
            if (HttpResponseWriter.ownerOf(owner).readHandler != null) {
                HttpResponseWriter.transfer(owner, HttpResponseWriter.streamOf(owner), HttpResponseWriter.ownerOf(owner).readHandler);
            }
        }
    }

    final HttpResponseWriter owner;

    StateTask(HttpResponseWriter owner) {
        this.owner = owner;
    }
}
