/*
 * Receives upload data for a duplex channel through successive HTTP requests to the endpoint's
 * "/write" path, and copies the bytes into the caller's buffer through write. begin resolves the
 * write resource and arms a 30-second timeout, which every message re-arms. A request with a body
 * takes over that request's stream and builds a ContentStream over it. write first drains any
 * input that was read ahead, then reads the stream, and endStream replies 200 once the stream ends
 * or expectedLength bytes have been read. Requests flagged FIN or with zero length get the same
 * empty 200 reply at once.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.RingBuffer;

public final class HttpResponseWriter extends KeyedCallbackBase implements Registry {
   private final Runnable timeoutTask = new ResponseWriterTimeoutTask(this);
   private final ByteReader buffer;
   private HttpExchange request = null;
   private boolean writable;
   private final HttpEndpoint writeResource;
   private final HttpResponse response;
   final DuplexChannel owner;
   private ContentStream reader;
   private final ConnectionContext context;
   private long expectedLength;
   private long bytesRead;
   private ChannelHandle stream = null;
   private final Runnable completionTask = new StateTask(this);

   public HttpResponseWriter(final DuplexChannel stream, final Program p, final ConnectionContext c, final HttpEndpoint endpoint, final ByteReader input) {
      super(p);
      this.owner = stream;
      this.context = c;
      // The path gains a "/write" suffix; for example "/s" becomes "/s/write".
      this.writeResource = new HttpEndpoint(endpoint.target, endpoint.path+"/write", endpoint.host, endpoint.nodelayMode);
      // prepare the response
      this.response = new HttpResponse();
      this.response.setStatusCode(200);
      this.response.setProtocol("HTTP/1.1");
      this.response.addHeader("Cache-Control", "no-cache");
      // A single response object is reused for every reply, so each acknowledgement carries status
      // 200 and an empty body.
      this.response.setBodyObject((ByteSequence) RingBuffer.EMPTY);
      // Null input becomes the empty buffer, so the isEmpty checks in write and canWrite never see
      // null.
      this.buffer = (input!=null) ? input : RingBuffer.EMPTY;
   }

   public void onWritable() {
      // Readability is watched again only while a stream is active and setWriting has marked the
      // writer as writable.
      if(this.stream!=null && this.writable) this.watchReadable(this.stream, this.owner.readHandler);
   }

   @Override
  protected void begin() {
    this.submitSync(this.writeResource.resolveWith(this.context, this));
    this.timer.schedule(30000L, this.timeoutTask);
    this.attach(this.timer.guard(this.timeoutTask));
   }

   @Override
  public void onMessage(final HttpExchange msg) {
      // refresh timeout
      this.timer.schedule(30000L, this.timeoutTask);
      // A FIN request marks the final upload, so the owner's write side is finished after the
      // reply.
      if(msg.getRequest().getFlags().contains("FIN")) {
         // last request: reply 200 OK with empty body
         msg.send(this.response);
         DuplexChannel.finishWrite(this.owner);
      } else if(msg.getRequest().getContentLength() == 0) {
         // ignore, ack
         msg.send(this.response);
      } else if(this.stream!=null) {
         Log2.log((Object) (""+this+
               "{%]Gar\n"+
               "{%]N8k"+(this.request!=null ? this.request.describe() : null)+
               "{%]d65"+msg.describe()), 10, "{%]kIw");
         applyState(40104);
      } else {
         this.request = msg;
         this.runNow((TaskQueue3) msg);
         // The byte count is reset before the new content length is taken, so the end check in
         // write counts only this request's body.
         this.bytesRead = 0;
         this.expectedLength = this.request.getRequest().getContentLength();
         this.stream = this.request.takeStream();
         // now hook up the ChannelHandle
         this.attach(this.stream);

         this.reader = DuplexChannel.sinkOf(this.owner).createContent(this.stream, this.expectedLength);
         this.attach((StatusListener2) this.reader);
         // completionTask runs once the ContentStream finishes.
         this.reader.submit(this.completionTask);
         this.reader.start();
      }
   }

   @Override
   public String toString() {
      return "{%]Lv7"+this.owner.getLocalName()+"{%]3bL"+this.owner.getRemoteName();
   }

   /**
    * Transfer data to caller's stream buffer
    */
   public int write(final RingBuffer buffer, final int required) {
      // Returns the number of bytes copied, 0 when nothing is available yet, or -1 once the writer
      // has finished and no read-ahead input remains.
      int written = 0; // implied 0 if none were written

      if(required>0) this.owner.dataRequested = true;
      // Input that was read ahead is always drained before the stream is read.
      if(!this.buffer.isEmpty()) written = buffer.appendFrom(this.buffer, required);
      else if(this.isFinished()) {
         written = -1;
      }
      else if(this.stream!=null) {
         final int read = this.stream.readLimited(buffer, required);
         // A negative read ends the stream and this call returns 0.
         if(read<0) {
            this.endStream();
         } else {
            this.bytesRead += read;
            // With a positive expected length the stream ends as soon as that many bytes have
            // arrived. For example, with 100 expected, reads of 60 and then 40 end it on the
            // second read. With a length of zero or less, only end of stream ends it.
            if(this.expectedLength>0 && this.bytesRead==this.expectedLength) this.endStream();
            written = read;
         }
      }
      return written;
   }

   private void endStream() {
      this.detach(this.stream);
      this.unwatchReadable(this.stream, (Stoppable) null);
      this.stream.close();
      // Clearing the stream lets the next body-bearing request start a new one. Clearing writable
      // stops onWritable and resumeWrite from watching the closed stream, and the reply is sent
      // only after the close.
      this.stream = null;
      this.writable=false;
      this.request.send(this.response);
   }

   /**
    * Whether buffered input remains to be written
    */
   public boolean canWrite() {
      return !this.buffer.isEmpty();
   }

   public void resumeWrite() {
      if(this.stream!=null && this.writable) this.watchReadable(this.stream, this.owner.readHandler);
   }

   @Override
  public int onText(final String s) {
      return -1;
   }

   /**
    * Uploads are read from the exchange's own stream in onMessage, so no body is read ahead.
    */
   @Override
   public int getMaxSize(final String path) {
      // Returning -1 means no request body is read ahead.
      return -1;
   }

   static void endStreamOf(final HttpResponseWriter v) {
      v.endStream();
   }

   static void setExpected(final HttpResponseWriter v,
         final long l) {
      v.expectedLength = l;
   }

   static boolean handleSignal(final HttpResponseWriter v,
         final KeyedValue s) {
      return v.adoptOutcome(s);
   }

   static void handleFrame(final HttpResponseWriter v,
         final TaskQueue3 m) {
      v.detach((StatusListener2) m);
   }

   static ChannelHandle streamOf(final HttpResponseWriter v) {
      return v.stream;
   }

   static ContentStream readerOf(final HttpResponseWriter v) {
      return v.reader;
   }

   static boolean handleResult(final HttpResponseWriter v,
         final StateReader result) {
      return v.adopt(result);
   }

   static void transfer(final HttpResponseWriter hrw, final ChannelHandle stream, final Stoppable listener) {
      hrw.watchReadable(stream, listener);
   }

   static DuplexChannel ownerOf(final HttpResponseWriter v) {
      return v.owner;
   }

   static void setWriting(final HttpResponseWriter v, final boolean b) {
      v.writable = b;
   }
}
