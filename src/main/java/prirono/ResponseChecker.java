package prirono;

import prirono.util.RingBuffer;

/**
 * Checks the response of the active upload stream.
 */
public class ResponseChecker implements Runnable {

	/** The owning client. */
	final HttpUploadStream owner;
	
	/** The callback run when the response has status 200. */
	private final Runnable callback;
	
	/**
	 * Constructs the ResponseChecker.
	 */
	ResponseChecker(HttpUploadStream owner, Runnable callback) {
		this.owner = owner;
		this.callback = callback;
	}


	/**
	 * Checks if the response is OK, and runs the callback if so.
	 */
	@Override
	public void run() {

		/* Check if the response is still pending. */
		if(!HttpUploadStream.getActiveStream(this.owner).hasEnded()) {
			// A response that is still pending goes back to handleItem, and the callback is not
			// run.
			Log2.log((Object)("{%]sgx"+HttpUploadStream.getActiveStream(this.owner)+"{%]HfP"+HttpUploadStream.getActiveStream(this.owner).getLabel()), 0xa, "{%]kIw");
			HttpUploadStream.handleItem(owner, HttpUploadStream.getActiveStream(this.owner));
			return;
		}

		/* Cache the response object, to avoid race issues. */
		HttpResponse response = HttpUploadStream.getActiveStream(this.owner).getCacheEntry();
		
		// Only status 200 runs the callback. Any other code, including other 2xx codes, continues
		// the owner with 40104.
		if (response.getStatusCode() == 200) {
			callback.run();		
		} 
		else {	
			Log2.log((Object)("{%]oJJ\n"+response+"\n{%]02O"+HttpUploadStream.getActiveStream(this.owner).getName()), 0xa, "{%]kIw");
			
			/* Log the start of the response body. */
			RingBuffer body = response.getBodyStream().readLimited(256);
			// At most 256 bytes of the body are logged, decoded as UTF-8.
			Log2.log((Object)("{%]zT2\n"+body.asUtf8String()+"\n{%]02O"+HttpUploadStream.getClient(owner).getLabel()), 0xa, "{%]kIw"); 
			
			HttpUploadStream.continueWith(this.owner, 40104);
		}
	}
}
