package prirono;

import prirono.util.DynamicByteBuffer;

public interface LogRecordPacket {
    
	/**
	 * Callers in the session pass state.bytesReceived as transferSize.
	 */
	int encodeTo(DynamicByteBuffer buffer, long transferSize);

	short getKind();
	
	int getCode();
}
