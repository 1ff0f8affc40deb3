/*
 * Parses HTTP messages, requests or responses depending on isRequest, from a shared ByteReader.
 * readResponse waits for the full header, builds the message object and picks a body mode through
 * updateState. read is then called repeatedly to move body bytes into a RingBuffer until it
 * returns -1 and the mode is back to 0. beginResponse sets the mode from a message built
 * elsewhere, but only before any header has been parsed.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

public final class HttpResponseParser {
   private static final byte[] HEADER_END = new byte[]{13, 10, 13, 10};
   private HttpMessage response;
   // 0 = header, 1 = body until close, 2/3 = chunked body, 4 = body of known length
   private int state = 0;
   private long bodyBytesRead = 0L;
   private long contentLength = -1L;
   /**
    * Marks where the next header search resumes, kept four bytes short of the buffered end so a
    * terminator split across reads is still found. Example: 100 bytes without one gives 96.
    */
   private int scanPos = 0;
   private final boolean isRequest;
   private final ByteReader buffer;
   private final int maxHeaderSize;
   private final ChunkedDecoder bodyReader;

   public int read(RingBuffer sink, int length) throws LocatedException {
      int result = 0;
      Preconditions.checkState(length >= 0);
      switch(this.state) {
      case 1:
         result = sink.appendFrom(this.buffer, length);
         break;
      case 2:
         // No break: after switching to 3 the case falls through and starts decoding at once.
         this.state = 3;
      case 3:
         result = this.bodyReader.decode(sink, length, this.response);
         if(result == -1) {
            this.state = 0;
         }
         break;
      case 4:
         if(this.contentLength == (long)this.bodyBytesRead) {
            this.bodyBytesRead = 0;
            this.state = 0;
            return -1;
         }

         // Caps the copy at the bytes left. Example: a length of 10 with 7 already read and 8
         // asked copies 3.
         length = (int)Math.min(this.contentLength - (long)this.bodyBytesRead, (long)length);
         result = sink.appendFrom(this.buffer, length);
         this.bodyBytesRead += result;
      }

      return result;
   }

   private void updateState(HttpMessage message, boolean headRequest) {
      this.contentLength = message.getContentLength();
      // HEAD replies, requests with neither a length nor chunked encoding, 1xx and 304 have no
      // body. A length of 0 leaves the state at 0.
      if(headRequest) {
         this.contentLength = 0L;
      } else if(this.contentLength == -1L) {
         if(this.isRequest) {
            if(!message.isChunked()) {
               this.contentLength = 0L;
            }
         } else {
            int code = ((HttpResponse)message).getStatusCode();
            if(code >= 100 && code < 200 || code == 304) {
               this.contentLength = 0L;
            }
         }
      }

      // Chunked encoding wins over a length, and a length still at -1 means reading until the
      // connection closes.
      if(this.contentLength != 0L) {
         if(message.isChunked()) {
            this.state = 2;
         } else if(this.contentLength > 0L) {
            this.state = 4;
         } else {
            this.state = 1;
         }
      }

   }

   public HttpResponseParser(ByteReader buffer, boolean isRequest, int maxHeaderSize) {
      this.isRequest = isRequest;
      this.buffer = buffer;
      this.maxHeaderSize = maxHeaderSize;
      this.bodyReader = new ChunkedDecoder(buffer);
   }

   public HttpMessage readResponse(boolean headRequest) throws LocatedException {
      HttpMessage response = null;
      if(this.state == 0) {
         int position = this.buffer.indexOf(HEADER_END, this.scanPos);
         if(position > -1) {
            this.scanPos = 0;
            byte[] header = this.buffer.readBytes(position + 4);
            if(this.isRequest) {
               this.response = new HttpRequestHeader(header);
            } else {
               this.response = new HttpResponse(header);
            }

            this.updateState(this.response, headRequest);
            response = this.response;
         } else {
            this.scanPos = Math.max(this.buffer.length() - 4, 0);
            // The limit is checked against the scan position, so the buffer can reach
            // maxHeaderSize plus four bytes before this fails.
            if(this.scanPos > this.maxHeaderSize) {
               throw new LocatedException("Header too large (" + this.scanPos + " bytes)");
            }
         }
      }

      return response;
   }

   public boolean beginResponse(HttpMessage message) {
      boolean present = false;
      // response is only ever set, never cleared, so once readResponse has returned a header this
      // has no effect and returns false.
      if(this.response == null) {
         this.updateState(message, false);
         present = true;
      }

      return present;
   }

   public int getState() {
      return this.state;
   }
}
