/*
 * Tracks CPU time of the thread that constructs it by reading its Linux stat file into three Clock
 * counters (user, system and total) opened on the given RouteHandle. The constructor posts a
 * StatusParser to the handle and submits a StatFileCloseTask to its scheduler. These helpers reach
 * this object's file, counters and scheduler through the static accessors. The file is opened on
 * first use and then kept open, rewound to its start for each later read.
 */
package prirono;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import prirono.p.unix.cjava.UnixMiscApi;

/**
 * Counts cpu usage for the current thread using linux /proc/self/task/tid/stat
 */
public final class CpuUsageMonitor {
	
	/*package*/static File getStatPath(CpuUsageMonitor n) {
		return n.statPath;
	}

	/**
	 * Any IOException gives false and leaves statFile as it was, so a failed open can be retried
	 * on the next call.
	 */
	private final boolean openStatFile() {
		boolean opened = false;
		try {
			if (this.statFile == null)
				this.statFile = new RandomAccessFile(this.statPath, "r");
			else
				this.statFile.seek(0);
			opened = true;
		} catch (final IOException e) {
		}
		return opened;
	}

	static Clock getSystemCounter(CpuUsageMonitor n) {
		return n.systemCounter;
	}

	static boolean tryOpenStatFile(CpuUsageMonitor n) {
		return n.openStatFile();
	}

	static Clock getTotalCounter(CpuUsageMonitor n) {
		return n.totalCounter;
	}
    
    private final Runnable statFileTask = new StatFileCloseTask(this);
    private final Runnable flushTask = new StatusParser(this);
    private RandomAccessFile statFile;
    private final Clock userCounter;
    private final Clock systemCounter;
    private final Clock totalCounter;
    private final Program scheduler;
    private final File statPath;
    
    public CpuUsageMonitor(RouteHandle eab1) {
        this.userCounter = eab1.openRange("cpuuser", 52L, 0L);
        this.systemCounter = eab1.openRange("cpusystem", 52L, 0L);
        this.totalCounter = eab1.openRange("cputotal", 52L, 0L);
        this.scheduler = eab1.getScheduler();
        this.scheduler.ensureProgramThread();
        // The path uses the constructing thread's kernel thread id, so only that thread is
        // measured.
        this.statPath = new File("/proc/self/task/"+UnixMiscApi.gettid()+"/stat");
        eab1.post(this.flushTask);
        eab1.getScheduler().submit(this.statFileTask);
        Log2.log((Object)("{%]jN1"+this.statPath), 15, "{%]hok");

    }

    static Program getScheduler(CpuUsageMonitor n) {
        return n.scheduler;
    }

	static void setStatFile(CpuUsageMonitor n,RandomAccessFile c) {
		n.statFile = c;
	}

	static RandomAccessFile getStatFile(CpuUsageMonitor n) {
		return n.statFile;
	}

	static Clock getUserCounter(CpuUsageMonitor n) {
		return n.userCounter;
	}
}
