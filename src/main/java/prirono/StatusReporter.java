/*
 * When run, logs a level-15 message carrying the target session's label.
 */
package prirono;

public class StatusReporter implements Runnable
{
    final ReconnectableSession target;

    StatusReporter(ReconnectableSession session)
    {
        this.target = session;
    }


    @Override
    public void run()
    {
        Log2.log((Object) ("{%]XpG" + this.target.getLabel()), 15, "{%]6Bm");
    }
}
