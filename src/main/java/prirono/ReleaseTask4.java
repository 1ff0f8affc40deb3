package prirono;

import prirono.util.FileIO;

public class ReleaseTask4 implements Runnable {

	final CpuUsageMonitor owner;

	@Override
	public void run() {
		// The reference is cleared after closing so later code sees no open stat file.
		FileIO.closeFile(CpuUsageMonitor.getStatFile(this.owner));

		CpuUsageMonitor.setStatFile(this.owner,null);
	}

	ReleaseTask4(final CpuUsageMonitor monitor) {
		this.owner = monitor;
	}
}
