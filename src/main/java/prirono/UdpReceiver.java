/*
 * Receives datagrams from a Tunnel in a loop and sends outgoing packets through the same tunnel.
 * run() repeats receiveOnce until it returns false, and the constructor starts the task at once.
 * closing, set by onStatus, is volatile so the receiving thread sees it and ends quietly on IO
 * errors during shutdown.
 */
package prirono;

import java.io.IOException;
import java.io.InterruptedIOException;
import prirono.util.RingBuffer;

public final class UdpReceiver extends NodeConnection implements ThrowingTask {

  @Override
  protected boolean accept(PacketBuffer packet, RingBuffer d, int mtu, HostPort2 dest) {
    packet.setAddress(dest);
    // A buffer whose head is 0 can lend its backing array directly. Otherwise the live bytes are
    // copied so that offset 0 holds the data start.
    if ((d.getHead()) == 0) {
      packet.setData(d.array());
    } else {
      packet.setData(d.copyBytes());
    }
    packet.setLength(d.length());
    boolean r = false;
    try {
      // IOException from the send is turned into a false return.
      tunnel.sendWithPriority(packet, mtu);
      r = true;
    } catch (IOException ioe) {
      // reported through the return value
    }
    return r;
  }

  private boolean receiveOnce() {
    PooledFrame pf = PooledFrame.obtain();
    boolean l;
    try {
      PacketBuffer pr = pf.getReader();
      tunnel.receivePacket(pr);
      long t = timer.nowMillis();
      byte[] data = pr.getData();
      int length = pr.getLength();
      HostPort2 dest = pr.getAddress();
      // A length outside the data array is logged and the packet dropped, and the loop keeps
      // running.
      if (length < 0 || length > data.length) {
        Log2.log("{%]jA2" + dest + "{%]TnS" + length, "{%]iP8", 10, "{%]VUP");
      } else {
        deliver(pf, t, data, length, dest);
      }
      l = true;
    } catch (InterruptedIOException iioe) {
      // The frame is returned to the pool on this path. An interrupt while closing ends the loop;
      // otherwise the tunnel is flushed and receiving continues.
      pf.recycle();
      // interrupted
      if (closing) {
        l = false;
      } else {
        Log2.log(iioe, "{%]6b+", 5, "{%]VUP");
        tunnel.flush();
        l = true;
      }
    } catch (IOException ioe) {
      // Other IO errors always end the loop. They are reported as a failure only when the receiver
      // is not already closing.
      if (!closing) {
        Log2.log(ioe, "{%]otN", 10, "{%]VUP");
        failWith(
            ProxyError.create(
                40102,
                "UDP socket died: " + ioe.getMessage()));
      }
      pf.recycle();
      l = false;
    }
    return l;
  }

  @Override
  public void run() {
    while (receiveOnce()) {
      /*loop*/
    }
  }

  final Tunnel tunnel;
  ManagedThread socket;
  volatile boolean closing = false;

  UdpReceiver(Program stream,
              UdpAddress host,
              Tunnel tunnel) {

    super(stream, host);

    this.tunnel = tunnel;
    start();
  }

  @Override
  public void onStatus(Outcome reason) {
    // Set before super.onStatus so the receive loop sees it when the socket errors out.
    closing = true;
    super.onStatus(reason);
  }

}
