package prirono;

import java.io.IOException;
import prirono.util.BaseEncoder;
import prirono.util.FileIO;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.XmlValues;

/**
 * Reads the CPU usage counters from the process status file.
 */
public class StatusParser implements Runnable {


	/** Buffer for reading the status file. */
	final byte[] buffer;


	StatusParser(CpuUsageMonitor owner) 
	{
		this.owner = owner;
		// Each run reads at most 4096 bytes of the status file.
		this.buffer = new byte[4096];
	}


	/** The owning Instance. */
	final CpuUsageMonitor owner;

	/**
	 * Updates the CPU usage counters.
	 */
	@Override
	public void run() {

		/* Make sure the stat file is open. */
		CpuUsageMonitor.getScheduler(this.owner).ensureProgramThread();
		// A file that cannot be opened is logged and cleared, so a later run tries to open it
		// again.
		if(!CpuUsageMonitor.tryOpenStatFile(this.owner)) {
			Log2.log((Object)("{%]Pym"+CpuUsageMonitor.getStatPath(this.owner)), 0xa, "{%]hok");
			CpuUsageMonitor.setStatFile(this.owner, null);
		} else {
			int length = 0;
			String[] fields;

			try {
				length = FileIO.readFully(CpuUsageMonitor.getStatFile(this.owner), buffer);
				String s = BaseEncoder.fromBytesRange(buffer, 0, length);
				fields = StringFormat.split(s, ' ', false);
			} catch (IOException e) {
				// A read failure clears the stat file and leaves the counters unchanged.
				Log2.log(e, "{%]ITk"+CpuUsageMonitor.getStatPath(this.owner), 0x5, "{%]hok");
				CpuUsageMonitor.setStatFile(this.owner, null);
				return;
			}

			/* Fields 13 and 14 are read below. */
			if(fields.length < 15) {
				// Indexes 13 and 14 are the 14th and 15th space-separated fields, so at least 15
				// are needed.
				Log2.log((Object)("{%]DuQ"+CpuUsageMonitor.getStatPath(this.owner)+"{%]Zce"+StringFormat.objectArrayToString(fields)), 0x5, "{%]hok");
				return;
			}

			/* Parse fields. */
			try {
				long userTicks = XmlValues.parseUnsignedLong(fields[13]);
				long sysTicks = XmlValues.parseUnsignedLong(fields[14]);
				
				/* Register counters. */
				CpuUsageMonitor.getUserCounter(this.owner).setPosition(userTicks * 10L);
				// Each tick counts as 10. For example, 250 user ticks and 50 system ticks set
				// 2500, 500 and a total of 3000.
				CpuUsageMonitor.getSystemCounter(this.owner).setPosition(sysTicks * 10L);
				CpuUsageMonitor.getTotalCounter(this.owner).setPosition((userTicks * 10L) + 
						(sysTicks * 10L));
				
			} catch (LocatedException e) {
				// A parse failure is logged; the counters keep their old values and the file stays
				// open.
				Log2.log(e, "{%]GI4"+CpuUsageMonitor.getStatPath(this.owner), 0x5, "{%]hok");
			}
		}
	}
}
