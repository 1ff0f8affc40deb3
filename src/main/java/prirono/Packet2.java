package prirono;

import prirono.util.DynamicByteBuffer;

public interface Packet2 {
    
	/**
	 * Callers in the session pass state.bytesReceived as transferSize.
	 */
	int encodeTo(DynamicByteBuffer buffer, long transferSize);

	short getKind();
	
	int getCode();
}
