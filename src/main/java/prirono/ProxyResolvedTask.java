package prirono;

import prirono.util.ArrayUtils;
import prirono.util.StringFormat;

public class ProxyResolvedTask implements Runnable
{
    final ProxyConnector owner;
    private final SourceList    resolver;
    private final String        rburl;

    @Override
    public void run()
    {
        if (this.resolver.isConnected())
        {
            // The resolved sources are stored and sorted before the first attempt, so connectNext
            // walks them in sorted order.
            ProxyConnector.setCurrent(this.owner, this.resolver.getAll());
            ArrayUtils.sort(ProxyConnector.getCurrent(this.owner));
            Log2.log("{%]YgP" + this.rburl + "{%]uhH" + StringFormat.objectArrayToString(ProxyConnector.getCurrent(this.owner)), 15, "{%]RIr");
            ProxyConnector.connectNext(this.owner);
        }
        else
        {
            // A failed resolution makes no connection attempt at all. It aborts the connector with
            // 40121.
            Log2.log("{%]oTC" + this.rburl + "{%]//d" + this.resolver.describe(), 10, "{%]RIr");
            ProxyConnector.abort(this.owner, 40121);
        }
    }

    ProxyResolvedTask(ProxyConnector owner,
                  SourceList resolver,
                  String rburl)
    {
        this.owner = owner;
        this.resolver = resolver;
        this.rburl = rburl;
    }
}
