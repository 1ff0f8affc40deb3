/*
 * Runs after a request finishes: stores the source's wrapped outcome and, if present, its response
 * in the first slots of the shared arrays, then runs the callback.
 */
package prirono;

/**
 * Stores the request result and response, then runs the callback.
 *
 */
public class SendRequestTask implements Runnable {
	final HttpFetchLauncher owner;
	private final KeyedValue[] results;
	private final SizedCache source;
	private final HttpResponse[] responses;
	private final Runnable callback;
	
	SendRequestTask(HttpFetchLauncher launcher, KeyedValue[] results, SizedCache source, HttpResponse[] responses, Runnable callback) {
		owner = launcher;
		this.results = results;
		this.source = source;
		this.responses = responses;
		this.callback = callback;
	}

	@Override
	public void run() {
		results[0] = ProxyError.wrapNamed(source, "sendrequest");
		// Without a response, responses[0] keeps whatever it held.
		if (source.hasResponse()) {
			responses[0] = source.response(); 
		}
		// The callback runs last, so both slots are set when it reads them.
		callback.run();
	}
}
