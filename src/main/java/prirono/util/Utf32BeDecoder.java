/*
 * Decodes UTF-32 big-endian input one char at a time: four bytes form a code point that toChar
 * turns into a char, and a pending low surrogate is returned before any more bytes are read.
 */
package prirono.util;

public final class Utf32BeDecoder extends CharsetReader {
   @Override
   public char nextChar() throws LocatedException {
        char result;
        if(pendingLowSurrogate != '\0') {
            result = pendingLowSurrogate;
            pendingLowSurrogate = '\0';
        }
        else {
            int ch = (source.read() << 24) + (nextByte() << 16) + (nextByte() << 8) + nextByte();
			result = toChar(ch);
        }
        return result; 
    }
   
   public Utf32BeDecoder(ByteSource reader){
        super(reader);
    }
}
