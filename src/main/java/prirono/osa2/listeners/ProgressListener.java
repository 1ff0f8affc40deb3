package prirono.osa2.listeners;

/**
 * Receives progress in permille steps; 1000 means the cycle is complete.
 */
public interface ProgressListener
{
    public void gotProgress(int progress);
}
