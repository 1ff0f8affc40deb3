package prirono;

import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/**
 * 
 * Decodes HTTP chunked transfer encoding from an input buffer into a RingBuffer.
 * 
 * After parsing the output will not have any of the chunked or trailer header markers in the result.
 *
 */
public final class ChunkedDecoder {
	/** Used to find 2 CRLF sequences - end of the trailer */
	private static final byte[] crlfTerminator = { (byte)13, (byte)10, (byte)13, (byte)10 };

	/** Terminates a chunk size line */
	private static final byte[] crlf = { (byte)13, (byte)10 };

    /** Decoder state: 0 chunk size line, 1 chunk data, 2 trailer */
    private int state = 0;
    
    /**
     * Bytes left in the current chunk; set to 256 when the trailer state begins.
     */
    private int chunkRemaining = 0;
    /**
     * Set once the trailer is known not to be empty, so the empty-trailer check is not repeated
     * across calls.
     */
    private boolean afterCrlf = false;
    /**
     * Start offset for the next terminator search, so that bytes already scanned are not scanned
     * again.
     */
    private int partialLength = 0;
    
    /** Input buffer holding chunked data */
    private ByteReader buffer;
    
    private int parseChunkSize(ByteReader input, int chunkEnd) throws LocatedException {
        String chunkLine = input.readString(chunkEnd);

        try {
            // A ';' at position 0 leaves the whole line for parseInt, which then fails.
            int itemEnd = chunkLine.indexOf(';');
            String chunkSizeStr = (itemEnd > 0) ? chunkLine.substring(0, itemEnd) : chunkLine; // strip extensions

            // Sizes are hexadecimal, so "1a" means 26 bytes. parseInt accepts a leading '-', hence
            // the check below.
            int result = Integer.parseInt(chunkSizeStr.trim(), 16);
            if (result < 0) {
                throw new LocatedException("Chunk size cannot be negative: " + chunkLine);
            }
            
            return result;
        } catch (NumberFormatException e) {
            throw new LocatedException("Error parsing chunk size: " + chunkLine);
        }
    }
    
    /**
     * Decode input data, can be called multiple times with various size data.
     * 
     * @param messageBody the receiving buffer
     * @param lengthIn maximum number of bytes to decode
     * @param headers receiver of the trailer
     * @return number of bytes decoded, or -1 once the trailer has been read.
     */
	public int decode(RingBuffer messageBody, int lengthIn, HttpMessage headers) throws LocatedException {
		int result = 0;
		int len;
		
        Preconditions.checkState(lengthIn >= 0);
		
		// Empty input returns 0 without changing state.
		boolean readState = (buffer.isEmpty()==false);
		
		while (readState && buffer.isEmpty()==false) {
            switch (state) {
				case 0:
					readState = readChunkHeader();
					break;
				case 1:
					// When lengthIn reaches 0, readChunkData returns 0 with state still 1, which
					// ends the loop.
					lengthIn -= (len = readChunkData(messageBody, lengthIn));

					result += len;

					// Continue while data was read or the state changed
					readState = (len > 0 || state != 1);
					break;
				case 2:
					// The trailer is only read in a call that decoded no data, so -1 is never
					// mixed with a byte count.
					if (result != 0) {
						// Deliver what we had so far first.
						return result;
					} else if (readTrailer(headers)) {
						return -1;
					} else {
						// The trailer is incomplete; 0 until more input arrives.
						return 0;
					}
				default:
					break;
            }
		}
		
		return result;
	}

    private int readChunkData(RingBuffer messageBody, int lengthIn) throws LocatedException {
        Preconditions.checkState(state == 1);
        Preconditions.checkState(lengthIn >= 0);

        // Do not read beyond the chunk or the requested length
    	int min = Math.min(chunkRemaining, lengthIn);
    	int len = (min>0) ? messageBody.appendFrom(buffer, min) : 0;
    	
    	chunkRemaining -= len;
    	
        if (chunkRemaining == 0) {
            // After the chunk, look for the terminator
            if (buffer.available() > 1) {
                if (buffer.readByte() != 13 || buffer.readByte() != 10)
                    throw new LocatedException("Chunk not terminated by CRLF");

                state = 0;
            }
        }
        
		return len;
	}

	/** Reads a chunk size line **/
	private boolean readChunkHeader() throws LocatedException {
		boolean result;
		
        Preconditions.checkState(state == 0);
        
        int chunkEnd = buffer.indexOf(crlf, partialLength);
        if (chunkEnd > -1) {
        	partialLength = 0;

            chunkRemaining = parseChunkSize(buffer, chunkEnd);
            
            // Consume the CRLF
            buffer.skip(2L);
            
            if (chunkRemaining != 0) {
                state = 1;
			} else {
                // Last chunk, read the trailer next
                chunkRemaining = 256;
                state = 2;
			}

            result = true;
        } else {
        	// The next search starts 2 bytes before the end so that a CRLF split across reads is
        	// still found.
        	partialLength = buffer.available() - 2;
        	// More than 10 bytes without a CRLF rejects the size line.
        	if (partialLength>8) {
        		throw new LocatedException("Could not parse chunk size.");
			} else {
        		result = false;
			}
        }
		
		return result;
	}

    /**
     * Chunk trailers appear after the last chunk - they are an additional HTTP header
     *
     * Trailer is terminated by two back-to-back CRLFs.
     * @throws LocatedException
     */
    private boolean readTrailer(HttpMessage headers) throws LocatedException {
		boolean result;
		
        Preconditions.checkState(state == 2);

        // On the first look at the trailer, a bare CRLF means there are no trailer fields.
        if (afterCrlf == false && buffer.available() > 1)
        {
            if (buffer.getByteAt(0)==13 && buffer.getByteAt(1)==10) {
                // Found an empty trailer
                buffer.skip(2L);
                
                this.afterCrlf = false;
                
                // Return to reading data
                state = 0;
                
                result = true;
                return result;
            } else {
          		this.afterCrlf = true;
          	}
          	
        }
        
		int trailerEnd = buffer.indexOf(crlfTerminator, partialLength);
		
        if (trailerEnd > -1) { 
            // Includes the CRLFCRLF, so headers gets the complete block.
            byte[] data = buffer.readBytes(trailerEnd + 4 /*CRLFCRLF*/);
            partialLength = 0;
             
            afterCrlf = false;
            
            // Return to reading data
            state = 0;
            
            // Give the trailer to the message to parse
            headers.parseHeaders((ByteReader) new RingBuffer(data));

            result = true;
		} else {
			// Example: 10 bytes without the terminator make the next search start at 6.
			partialLength = buffer.available() - 4;
			
			result = false;
		}
        
        return result;
    }

    /**
     * Set up chunk decode on an input buffer
     * @param in input buffer.
     */
	public ChunkedDecoder(ByteReader in) {
		this.buffer = in;
	}
}
