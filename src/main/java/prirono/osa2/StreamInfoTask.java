/*
 * Runnable that adds one media entry to the system's core through addMedia.
 */
package prirono.osa2;

public class StreamInfoTask implements Runnable {
	final PrironoSystem system;
	public void run() {
		system.core.addMedia(par,mtype,usage);
	}
	
	private final String par;
	private final String mtype;
	private final String usage;
	StreamInfoTask(PrironoSystem system,String par,String mtype,String usage) {
		this.system=system;
		this.par=par;
		this.mtype=mtype;
		this.usage=usage;
	}
}
