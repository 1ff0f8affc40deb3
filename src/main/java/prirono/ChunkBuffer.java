package prirono;

import java.io.IOException;
import prirono.util.ByteReader;
import prirono.util.ByteSlice;
import prirono.util.DynamicByteBuffer;
import prirono.util.LocatedException;

/**
 * Buffers the bytes of an HTTP message until its header is complete, and
 * parses it. No more bytes are accepted than the limit supplied to the
 * constructor.
 *
 */
public final class ChunkBuffer
{
	/**
	 * Appends the bytes of the reader. Leading control characters are skipped
	 * while the buffer is empty.
	 *
	 * @param is reader that contains some bytes
	 * @throws LocatedException more bytes were appended than allowed
	 */
	public void append(ByteReader is)
		throws LocatedException
	{
		//After rejecting bytes less than 32
		//we must accept if another has already been
		if (buffer.remaining()==0)
			while(!is.isEmpty() && is.getByteAt(0)<32)
				is.readByte();

		// Counted after control bytes are skipped, so skipped bytes do not count against the
		// limit.
		int l = is.length();
		remaining-=l;
		
		// Example: limit 100, 60 bytes appended, then 50 more: remaining becomes -10 and the
		// message ends with 10; those 50 bytes are not buffered.
		if (remaining<0)
		   throw new LocatedException("Too much data: "+-remaining);

		buffer.appendFrom(is);
		
		// Only the newly appended bytes are searched for the end of the header.
		decode(l);
	}
	
	//super support methods
	private final DynamicByteBuffer buffer = new DynamicByteBuffer();
	private final boolean unlimited;
	private final boolean delimited;
	private final boolean lenient;
	private int remaining;
	
	private HttpMessage decoder = null;
	
	private int startOffset = -1;
	
	private void decode(int count)
		throws HttpParseException
	{
		// The header is parsed only once; later calls only check the body length.
		if (decoder==null)
		{
			int pos = findBlankLine(count);
			// No blank line yet, so the header is incomplete; wait for more bytes.
			if (pos==-1) return;
			// Offset of the first body byte, just after the blank line.
			startOffset = pos;
			try
			{
			    // unlimited selects request parsing; otherwise a response is parsed.
			    if (unlimited)
			        decoder = new HttpRequestHeader(buffer.toStream());
			    else
			        decoder = new HttpResponse(buffer.toStream());
			}
			catch (IOException e)
			{
			    throw new RuntimeException(e);
			}
			finally
			{
				buffer.setReadPosition(0);
			}
		}

		long length = decoder.getContentLength();
		// More body than the content length is logged and kept in the buffer; finish takes only
		// contentLength bytes.
		if (length!=-1&&length<buffer.writeCount()-startOffset)
		{
			Log2.log("{%]kfc"+startOffset+"{%]eQi"+length
			+"{%]RDE"+buffer.writeCount()
			+"{%]dup"+(buffer.writeCount()-startOffset-length)
			+"{%]Owp{%]HiE"+unlimited+"{%]nkM"+delimited
			+"{%]ZAR"
			,138,"{%]zOz");
			return;
		}
		
		//Since an unlimited buffer stores everything read from the stream, we must
		//also check whether we have buffered more data
		if (length==-1&&unlimited&&buffer.writeCount()!=startOffset)
		{
			Log2.log("{%]ZIT"+(buffer.writeCount()-startOffset)+"{%]IVK"
					,138,"{%]zOz");
		}
	}
	
	private int expectedLength()
	{
		int expected = -1;

		//If we cannot parse the header, we do not know how much data is following,
		//so we must exit this method, having -1 as result
		if (decoder!=null)
		{
			// When the body is not collected, nothing more is expected once the header is parsed.
			if (!delimited)
				expected = 0;
			else
			{
				long l = decoder.getContentLength();
				// Unknown length counts as complete for unlimited or lenient buffers; otherwise it
				// stays -1 and pendingBytes returns -1.
				if (l==-1)
				{
				    if (unlimited)
				        expected = 0;
				    //If it is lenient we already have what we got
				    else if (lenient)
				        expected = 0;
				}
				else
					expected = (int)l;
			}
		}

		return expected;
	}
	
	private HttpMessage finish()
	{
		int contentLength = (int)decoder.getContentLength();
    		
        // The body is copied only when all contentLength bytes have arrived, or when the length is
        // unknown, in which case everything after the header is taken.
        if (delimited && (contentLength<=buffer.writeCount()-startOffset || contentLength==-1) )
        {
            // Example: startOffset 40, 150 bytes written, length 100: the body is bytes 40 to 139.
            ByteSlice body = new ByteSlice(buffer.toByteArray(),startOffset,contentLength==-1?buffer.writeCount()-startOffset:contentLength);
            
            decoder.setBody(body.copyBytes());
        }
  		
		return decoder;
	}

	/**
	 * Constructs a new ChunkBuffer.
	 * @param unlimitedBuffer if true, the header is parsed as a request, otherwise as a response
	 * @param headerMode if true, the body following the header is collected
	 * @param maxBytes the number of bytes that may be appended
	 * @param lenient if true, a missing content length ends the message
	 */
	public ChunkBuffer(boolean unlimitedBuffer, boolean headerMode, int maxBytes, boolean lenient)
	{
		this.unlimited = unlimitedBuffer;
		this.delimited = headerMode;
		this.remaining = maxBytes;
		this.lenient = lenient;
	}

	public void appendByte(byte b)
	 	throws LocatedException
	{
		this.remaining--;
		if (remaining<0)
		   throw new LocatedException("Too much data");

		// While the buffer is empty, bytes below 32 are dropped, but they were already counted
		// against the limit above.
		if (buffer.remaining()!=0||(b&255)>=32)
		{
			buffer.writeByte(b);
			decode(1);
		}
	}
	
	/**
	 * @return the parsed response message.
	 */
	public HttpResponse getResult()
	{
		// getResult needs response mode and a parsed header; otherwise the argument check fails.
		if (unlimited||decoder==null)
			Preconditions.checkArgumentMessage(false,"{%]U6r"+decoder);

		return (HttpResponse)finish();
	}
	
	private int findBlankLine(int startPos)
	{
		int end = buffer.writeCount();
		
		final char NL = '\n';
		final char CR = '\r';
		
		// Each candidate pos ends a 4-byte window; a match returns the index just past CR LF CR
		// LF, e.g. 18 for "GET / HTTP/1.0\r\n\r\n".
		for (int pos = Math.max(4,end-startPos);pos<=end;pos++)
		{
			if (buffer.byteAt(pos-4)==CR&&buffer.byteAt(pos-3)==NL&&buffer.byteAt(pos-2)==CR&&buffer.byteAt(pos-1)==NL)
				return pos;
		}
		
		return -1;
	}
	
	/**
	 * @return the number of bytes still expected, 0 if none are, or -1 if the
	 * header has not been parsed yet or the length is unknown.
	 */
	public long pendingBytes()
	{
		int expected = expectedLength();
		
		if (expected==-1) return -1;
		// Example: expected 100 and 30 body bytes received gives 70; a surplus gives 0.
		int pending = expected-(buffer.writeCount()-startOffset);
		
		if (pending<0) return 0;
		
		return pending;
	}
	
	public boolean hasDecoder()
	{
		return decoder!=null;
	}

	@Override
	public String toString()
	{
		// Before the header is parsed, the raw buffered bytes are shown as UTF-8 text.
		return hasDecoder()?decoder.toString():buffer.toStringUtf8();
	}
}
