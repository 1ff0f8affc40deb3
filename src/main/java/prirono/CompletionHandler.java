/*
 * Runs when one proxy probe finishes. It logs the outcome, and if the probe connected it stores a
 * ProbedProxyConfig on the owning PollingSession and marks the session 40001 ("Ok" in
 * StatusCodes). Every finished probe then decrements the session's shared attempt counter.
 * Whichever handler brings the counter to zero applies 40003 ("Not found").
 */
package prirono;

public class CompletionHandler implements Runnable
{
    final PollingSession owner;
    private final HostPort2 request;
    private final ProxyHttpTest response;

    @Override
    public void run()
    {
        if(PollingSession.isLogVerbose())
        {
            Log2.log((Object)("{%]nGO" + request + "{%]xHa" + response.getLabel()), 15, "{%]GwB");
        }
        else if(response.getStateCode() == 40105)
        {
            Log2.log((Object)("{%]nGO" + request + "{%]fYx"), 10, "{%]GwB");
        }

        if(response.isConnected())
        {
            PollingSession.setResult(owner, new ProbedProxyConfig(request, owner.scheduler.nowMillis(), response.toXml(), response.isClosed2(), response.isReady3()));
            PollingSession.applyStateOf(owner, 40001);
        }

        final PollingSession session = owner;
        // The decrement happens for every probe, connected or not, so the counter must start at
        // the number of probes launched for the session.
        final int remaining = PollingSession.getAttempts(session) - 1;
        PollingSession.setAttempts(session, remaining);
        if(remaining == 0)
        {
            PollingSession.applyStateOf(owner, 40003);
        }
    }

    CompletionHandler(final PollingSession owner, final HostPort2 proxyEntry, final ProxyHttpTest requestObj)
    {
        this.owner = owner;
        this.request = proxyEntry;
        this.response = requestObj;
    }
}
