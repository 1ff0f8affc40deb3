/*
 * Logs the owning test's absolute-URI flag, host, connect flag and final label when run.
 */
package prirono;

/**
 * Logs the test's parameters and final status.
 */
public class FinishReportTask implements Runnable {
	final ProxyHttpTest owner;
	
	FinishReportTask(ProxyHttpTest z) {
		owner = z;
	}
	
	@Override
	public void run() {
        ProxyHttpTest.log(owner, "(" + ProxyHttpTest.usesAbsoluteUri(owner) + ", " + ProxyHttpTest.getHost(owner) + ", " + ProxyHttpTest.isConnect(owner) + ") finished with status " + owner.getLabel());
	}
}
