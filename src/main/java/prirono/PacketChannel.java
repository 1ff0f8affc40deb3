package prirono;

/**
 * Packet sink that also arms and cancels numbered timers.
 */
public interface PacketChannel extends TimeSource {
	
   void setTimerAfter(int id, int timeout);

   void sendPacket(BaseLocation packet);
}
