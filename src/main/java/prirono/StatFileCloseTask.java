package prirono;

import prirono.util.FileIO;

public class StatFileCloseTask implements Runnable {

	final CpuUsageMonitor owner;

	@Override
	public void run() {
		// The reference is cleared after closing so later code sees no open stat file.
		FileIO.closeFile(CpuUsageMonitor.getStatFile(this.owner));

		CpuUsageMonitor.setStatFile(this.owner,null);
	}

	StatFileCloseTask(final CpuUsageMonitor monitor) {
		this.owner = monitor;
	}
}
