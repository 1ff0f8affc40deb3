/*
 * Builds a request header from the owning test, logs it with the host in debug mode, then passes
 * its bytes in a StreamWriter, with the owner's finish task, to acceptSession.
 */
package prirono;

public class AuthHeaderSender implements Runnable
{
    final ProxyHttpTest owner;

    AuthHeaderSender(ProxyHttpTest owner)
	{
		this.owner = owner;	}

	public void run()
	{
		HttpRequestHeader request = ProxyHttpTest.buildRequest(
				this.owner,
				false);

		if (ProxyHttpTest.isDebug(this.owner))
		{
			ProxyHttpTest.log(
					this.owner,
					"sendAuthenticatedHeader [" + ProxyHttpTest.getHost(this.owner)
							+ "]\n" + request);

		}

		ProxyHttpTest.acceptSession(
				this.owner,
				new StreamWriter(ProxyHttpTest.getOwner(this.owner),
                                         request.toBytes()),
				ProxyHttpTest.getFinishTask(this.owner));
	}
}
