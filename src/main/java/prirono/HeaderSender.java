package prirono;

public class HeaderSender implements Runnable
{
    final ProxyHttpTest owner;

    @Override
    public void run()
    {
        // The full header is logged only in debug mode. The bytes are sent through a StreamWriter, and
        // the result goes to the examine task.
        HttpRequestHeader request = ProxyHttpTest.buildRequest(this.owner, false);

        if (ProxyHttpTest.isDebug(this.owner))
            ProxyHttpTest.log(this.owner, "sendHeader[" + ProxyHttpTest.getHost(this.owner) + "] is sending\n" + request);

        ProxyHttpTest.acceptSession(this.owner, new StreamWriter(ProxyHttpTest.getOwner(this.owner), request.toBytes()), ProxyHttpTest.getExamineTask(this.owner));
    }

    HeaderSender(ProxyHttpTest test)
    {
        this.owner = test;
    }
}
