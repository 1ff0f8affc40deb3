package prirono;

/**
 * Packet sink that also takes a send window as delay and span.
 */
public interface PacketChannel extends TimeSource {
	
   void setWindow(int delay, int span);

   void sendPacket(BaseLocation packet);
}
