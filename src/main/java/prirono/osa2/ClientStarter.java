/*
 * Runnable that calls start3 on the system's core when it runs.
 */
package prirono.osa2;

public class ClientStarter implements Runnable {
	final PrironoSystem system;
	public void run() {
		system.core.start3();
	}
	ClientStarter(PrironoSystem system) {
		this.system=system;
	}
}
