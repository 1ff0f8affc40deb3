/*
 * Resolves each pending host name of the owning SourceList and stores the resulting address array
 * in the list's fallback map under that name. A name that cannot be resolved is logged and
 * skipped, leaving the remaining names to be tried, and the job then returns the ok outcome.
 */
package prirono;

import java.net.UnknownHostException;
import prirono.collections.util.CollectionCursor;

public class HostResolveTask extends AbstractWorker {
    final SourceList owner;

    @Override
    protected KeyedValue createHandler() {
        CollectionCursor names = SourceList.getPending(this.owner).iterator();
        while (names.hasNext()) {
            String host = (String) names.next();
            try {
                IpAddress[] addresses = IpAddresses.lookupHost(host);
                Preconditions.requireNonNullMessage(addresses, "Null for " + host);
                Preconditions.checkState(addresses.length > 0);
                Preconditions.checkState(addresses[0] != null);
                SourceList.getFallbacks(this.owner).put(host, addresses);
            } catch (UnknownHostException e) {
                Log2.log((Object) ("{%]/yi" + host + "{%]Zce" + e), 15, "{%]5f7");
            }
        }
        return TaskTypes.okOutcome;
    }

    HostResolveTask(SourceList list, Program program, String name) {
        super(program, name);
        this.owner = list;
    }
}
