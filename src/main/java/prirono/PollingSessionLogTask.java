package prirono;

/**
 * When run, logs the owner's host and its description at level 15.
 */
public class PollingSessionLogTask implements Runnable
{
    final PollingSession owner;

    @Override
    public void run()
    {
        Log2.log("{%]tRa" + this.owner.host + "{%]GuF" + this.owner.describe(), 15, "{%]GwB");
    }

    PollingSessionLogTask(PollingSession owner)
    {
        this.owner = owner;
    }
}
