package prirono;

public class BackoffTask implements Runnable
{
    final PortProbe owner;

    @Override
    public void run()
    {
        // Once the probe is ready there is nothing to retry.
        if (this.owner.hasEnded())
        {
            if (PortProbe.isVerbose()) Log2.log("{%]kP8" + this.owner.describe() + "{%]fXN", 15, "{%]pCM");
            return;
        }
        PortProbe.setAttempts(this.owner, PortProbe.getAttempts(this.owner) + 1);
        // After the last delay, each round consumes one attempt per probe. When none are left, the
        // probe aborts with 40001.
        if (PortProbe.getAttempts(this.owner) == PortProbe.getRetryDelays().length)
        {
            int i = PortProbe.getPendingProbes(this.owner) - PortProbe.getPorts(this.owner).length;
            PortProbe.setPendingProbes(this.owner, i);
            if (i <= 0)
            {
                if (PortProbe.isVerbose()) Log2.log("{%]yNb", 15, "{%]pCM");
                PortProbe.applyStateOf(this.owner, 40001);
            }
        }
        else
        {
            // The delays are cumulative, so the wait is the gap between steps. For example, with
            // {0, 100, 300} at step 2 the wait is 200.
            int i = PortProbe.getRetryDelays()[PortProbe.getAttempts(this.owner)] - PortProbe.getRetryDelays()[(PortProbe.getAttempts(this.owner) - 1)];

            Log2.log("{%]+ly" + i + "{%]aMQ", 15, "{%]pCM");
            PortProbe.scheduleAfter(this.owner, i, PortProbe.getRetryTask(this.owner));
            for (int k = 0; k < PortProbe.getPorts(this.owner).length; k++)
            {
                // Only probes with an open socket and no answer yet are resent.
                if ((PortProbe.getProbeTasks(this.owner)[k] == null)
                        || PortProbe.getPortReady(this.owner)[k]) continue;
                PortProbe.startProbeStatic(this.owner, k);
            }
        }
    }

    BackoffTask(PortProbe owner)
    {
        this.owner = owner;
    }
}
