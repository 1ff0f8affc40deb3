/*
 * Refreshes a DirServerLookup's request list from a SourceList, then always calls enterWaitingFor
 * on it. The next update is first set 10 ms ahead, and only pushed 7200000 ms further when the
 * source is connected and returns hosts.
 */
package prirono;

public class DirectoryRefresher implements Runnable {
    private final SourceList source;
    final DirServerLookup target;

    @Override
    public void run() {
        this.target.nextUpdate = this.target.context.nowMillis() + 10;
        if (!this.source.isConnected()) {
            Log2.log((Object) ("{%]Qqw" + this.source.getLabel()), 12, "{%]Yqg");
        } else {
            IpAddress[] hosts = this.source.getAll();
            if (hosts.length != 0) {
                this.target.nextUpdate += 7200000L;
                // Two endpoints per host on path /octodir: slot 2i is port 80 and slot 2i+1 is
                // port 443, so 3 hosts give 6 endpoints.
                HttpEndpoint[] al = new HttpEndpoint[hosts.length * 2];
                for (int i = 0; i < hosts.length; i++) {
                    al[i * 2] = new HttpEndpoint(new HostPort2(hosts[i], 80), "/octodir", null, 0);
                    al[i * 2 + 1] = new HttpEndpoint(new HostPort2(hosts[i], 443), "/octodir", null, 0);
                }
                this.target.request = AddressSet.of(al);
            } else {
                Log2.log((Object) "{%]6Mg", 12, "{%]Yqg");
            }
        }
        DirServerLookup.enterWaitingFor(this.target);
    }

    DirectoryRefresher(DirServerLookup x, SourceList dirList) {
        this.target = x;
        this.source = dirList;
    }
}
