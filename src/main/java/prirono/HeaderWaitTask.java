/*
 * Runnable for a ProxyHttpTest that waits for the response header: it logs the host when
 * debugging, then connects through a new StreamSession and reports back through a ReportTask.
 */
package prirono;

public class HeaderWaitTask implements Runnable {
    final ProxyHttpTest owner;

    HeaderWaitTask(ProxyHttpTest owner) {
        this.owner = owner;
    }

    public void run() {
        if (ProxyHttpTest.isDebug(owner))
            ProxyHttpTest.log(owner, new StringBuilder(
                    "receiveHeader waits for response from ").append(
                            ProxyHttpTest.getHost(owner)).toString());
        // The third flag is set only when the test is not a connect test.
        StreamSession session = new StreamSession(ProxyHttpTest.getOwner(owner), false,
                !ProxyHttpTest.isConnect(owner), false);
        ProxyHttpTest.connectVia(owner, session, new ReportTask(this, session));
    }

    static ProxyHttpTest ownerOf(HeaderWaitTask task) {
        return task.owner;
    }

}
