package prirono.util;

public final class Utf32LeDecoder extends CharsetReader {
    @Override
    public char nextChar() throws LocatedException {
        char result;
        if(pendingLowSurrogate != '\0') {
            result = pendingLowSurrogate;
            pendingLowSurrogate = '\0';
        }
        else{
            // Operands evaluate left to right, so source.read() is the first, lowest byte.
            result = toChar(source.read() + ((nextByte() << 8) + ((nextByte() << 16) + (nextByte() << 24))));
        }
        return result; 
    }

	public Utf32LeDecoder(ByteSource reader){
        super(reader);
    }
}
