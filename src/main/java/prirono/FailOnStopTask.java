/*
 * A task that, when stopped, checks its proxy configuration and then applies state code 40001.
 */
package prirono;

public final class FailOnStopTask extends ProxyTask2
{

    public FailOnStopTask(Program owner, String label, Runnable test)
    {
        super(owner, label, test);
    }

    protected void onStop()
    {
        checkProxyConfig();
        applyState(40001);
    }
}
