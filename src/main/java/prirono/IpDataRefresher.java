/*
 * Reloads the region tables from the configured CSV files when they have changed, then publishes
 * the outcome to waiting threads. run times updateDatabaseFiles and logs the elapsed milliseconds.
 * Its finally block always records the check time, raises and wakes the secondary gate, marks the
 * data loaded only if the primary table is non-empty, clears the fetch gate and runs the resolver,
 * even when loading failed or returned early.
 */
package prirono;

import java.io.File;

public class IpDataRefresher implements ThrowingTask
{
	@Override
    public void run()
	{
		try
		{
			long checkStart = System.currentTimeMillis();

			updateDatabaseFiles();

			Log2.log((Object) ("{%]vuo" + (System.currentTimeMillis() - checkStart) + "{%]aMQ"), 20, "{%]AxX"); 
		}
		finally
		{
			RegionData.setLastCheckTime(System.currentTimeMillis());
			
			synchronized(RegionData.getSecondaryGate())
			{
				RegionData.getSecondaryGate().getAndSet(true);

				RegionData.getSecondaryGate().wakeAll();

				RegionData.setLoaded(RegionData.getPrimaryTable() != null && RegionData.getPrimaryTable().size() > 0);
			}
			
			RegionData.getFetchGate().getAndSet(false);
			
			RegionData.resolver.run();
		}
	}
	
	private void updateDatabaseFiles()
	{
        boolean updated;        
		File primaryFile;
		File secondaryFile;

		// With no source name, the classpath copies are loaded only while no primary table exists.
		// An empty name skips loading entirely.
		if(RegionData.getSourceName() == null)
		{
            Log2.log((Object) "{%]lHX{%]mBG{%]odK", 10, "{%]AxX"); 
            
			primaryFile = null;
			secondaryFile = null;
            updated = false;
        }
		else
		{
			if(RegionData.getSourceName().length() == 0)
			{
				return;
			}

			primaryFile = new File(RegionData.getSourceName());
			// The special-ranges file is looked up beside the primary file, or in the working
			// directory when the path has no parent.
			secondaryFile = new File((primaryFile.getParent() == null)? "IPSpecial.csv" : (primaryFile.getParent() + File.separator + "IPSpecial.csv"));		

			updated = false;

			// A file counts as changed when it exists and its modification time differs from the
			// one recorded at the last load.
			if(primaryFile.exists() && primaryFile.lastModified() != RegionData.getPrimaryModified())
			{
				updated = true;
			}

			if(secondaryFile.exists() && secondaryFile.lastModified() != RegionData.getSecondaryModified())
			{
				updated = true;
			}
		}
		
		if(updated || RegionData.getPrimaryTable() == null)
		{
			RegionData.reload(primaryFile, "prirono/resources/IPCountry.csv", secondaryFile, "prirono/resources/IPSpecial.csv");
		}

		if(RegionData.getPrimaryTable() == null)
		{
			// Still no table after reloading, so the check is made to fail.
			Preconditions.checkArgumentMessage(false, "{%]wn1"); 
		}
	}

	IpDataRefresher() {}
}
