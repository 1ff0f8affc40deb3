package prirono;

/**
 * Receives an outcome status and can be closed.
 */
public interface StatusListener3
{
	abstract void onStatus(Outcome status);
	
	abstract void close();
}
