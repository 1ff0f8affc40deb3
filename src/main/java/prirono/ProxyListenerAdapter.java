package prirono;

/**
 * {@link Runnable} a shaped connection's session runs when it ends; it reports that the shaper's
 * bandwidth is no longer in use.
 */
public class ProxyListenerAdapter implements Runnable {
	/**
	 * The shaper the session was created for
	 */
	final BandwidthShaper owner;

	ProxyListenerAdapter(BandwidthShaper owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Log2.log((Object) ("bandwidth shaper " + owner.id + " released"), 15, "bw");
	}
}
