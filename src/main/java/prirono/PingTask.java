/*
 * Each run sends a ping packet with the header, a fixed int and the nonce plus the count of
 * pending requests, records the send time in pendingRequests, and reschedules itself after 900
 * plus a random value below 200.
 */
package prirono;

import prirono.util.MathUtil;
import prirono.util.RingBuffer;

public class PingTask implements Runnable
{
	final PacketReceiver receiver;

	@Override
	public void run()
	{
		long time = receiver.currentTime();
		// Capacity is the header size plus the two 4-byte ints written below.
		RingBuffer res = new RingBuffer(PacketReceiver.
			address(receiver).getHeaderSize() + 8);
		PacketReceiver.result(receiver).writeHeader(res);
		res.writeInt(208716044);
		// The count is read before the time is added, so the sent value reflects the requests
		// pending before this ping.
		res.writeInt(PacketReceiver.nonce(receiver)+
			PacketReceiver.pendingRequests(receiver).getSize());
		PacketReceiver.pendingRequests(receiver).add(time);
		PacketReceiver.result(receiver).writeWith(res, 
			PacketReceiver.address(receiver));
		PacketReceiver.scheduleTask(receiver, 900 +
			MathUtil.randomBelow(200), this);
	}

	PingTask(PacketReceiver n)
	{
		receiver = n;
	}
}
