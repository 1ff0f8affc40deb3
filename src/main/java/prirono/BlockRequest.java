package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;

public final class BlockRequest extends QueueItem implements IntegerCallback {
  final SplitSender owner;
  int currentIndex;
  DownloadTask firstRequest;
  ObjectHashMap pendingRequests;
  final int blockIndex;
  final int dataOffset;
  final int dataLength;
  byte[] data;
  private final static byte[] EMPTY = new byte[0];

  /** Returns true if this is a ping block  */
   @Override
  public final boolean isPing() { return this.data==null; }

  /**
   * Constructs a ping block request
   */
  BlockRequest(final SplitSender owner) {
    // A ping has null data and length -5, and isPing depends only on the null data.
    this(owner, 0, null, 0, -5);
  }

  /** Constructs a regular block request */
  BlockRequest(final SplitSender owner, final int blockIndex, final byte[] data, final int dataOffset, final int dataLength) {
    this.owner = owner;
    this.blockIndex = blockIndex;
    this.data = data;
    this.dataOffset = dataOffset;
    this.dataLength = dataLength;
  }

    
  /** Sends this block (or a ping) through the given request and registers for its response
    * @param q
    */
  void addRequest(final DownloadTask q) {
    // Each send gets a new nonce. The first is tracked in firstRequest, later ones in
    // pendingRequests, and all of them in owner.pending4.
    final int nonce = this.owner.nextNonce();
    final Integer key = new Integer(nonce);
    if(this.firstRequest==null) {
      this.firstRequest = q;
      this.currentIndex=nonce;
    } else {
      if(this.pendingRequests==null) this.pendingRequests = new ObjectHashMap(10);
      this.pendingRequests.put(key, q);
    }
    this.owner.pending4.put(key, this); 

    if(this.data==null)
      q.pipe.sendPing(nonce);
    else
      q.pipe.sendData(this.blockIndex, nonce, this.data, this.dataOffset, this.dataLength);
  }


  /** Handles the response to one of the sent requests */
   @Override
  public void onResponse(final Integer result) {
    // Data is later replaced by an empty array, not null, so isPing keeps its answer after a
    // response.
    final DownloadTask request;
    if(result.intValue()==this.currentIndex) {
      request = this.firstRequest;
      this.firstRequest=null;
    } else if(this.pendingRequests==null) // we have been reset
      return;
    else {
      request = (DownloadTask) this.pendingRequests.remove(result);
    }
    // An unknown or dead request completes this block; a live one confirms it.
    if(request==null || !request.isAlive()) {
      this.complete();
    } else
      request.confirm(this);
    // drop the data so that it can be collected
    if(this.data!=null) this.data=EMPTY;
  }

   @Override
  protected int getWireSize() {
    // A ping gives 31 + (-5) = 26.
    return 31+this.dataLength;
  }

   @Override
  public String describe() {
    return this.data==null ? "Ping block" : "Block("+this.blockIndex+')';
  }
  
   @Override
  protected void onReset() {
    // Removes this block's nonces from owner.pending4 and forgets its requests. Later responses
    // for other nonces then return early.
    final ObjectHashMap q = this.owner.pending4;
    if(this.firstRequest!=null) {
      //kill the callback
      q.remove(new Integer(this.currentIndex));
      this.firstRequest = null;
    }
    if(this.pendingRequests!=null) {
      for(final CollectionCursor cur = this.pendingRequests.first();cur.hasNext();)
        q.remove((Integer) cur.next());
      this.pendingRequests = null;
    }
  }
}
