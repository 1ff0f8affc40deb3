package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;

/** Session that transfers a stream of blocks over one or more pipes */

public final class SplitStreamSession
extends TaskQueueBase
implements PeerHandler {

     // "Split3?\r\n" and "Split3!\r\n"
     static final byte[] SPLIT_QUERY = {83, 112, 108, 105, 116, 51, 63, 13, 10};
     static final byte[] SPLIT_REPLY = {83, 112, 108, 105, 116, 51, 33, 13, 10};
     private boolean closed;
     private byte[] pendingData;
     private SourceSlot source;
     DelegatingTask stats = null;
     boolean started = false;
     final SourceSlot[] sources;
     private final boolean serverSide;

     /**
      * Numbers the sessions of this process in the order they are made, for the log.
      */
     private static int lastId;
     final int id = ++lastId;

     /**
      * Does nothing without a pipeline, once finished, or with no sessions; otherwise it may run
      * only once, as started is checked and then set.
      */
     void onStart3() {
          if(this.pipeline==null || this.isFinished() || this.sessions.length==0) return;
          Preconditions.checkArgument(!this.started);

          if(this.isClientSide()) {
               this.pipeline.initiator = true;
               final byte[] nonce = new byte[6];
               CryptoProvider.getInstance().getRandom().nextBytes(nonce);
               // Up to 5 attempts; after the fifth failed binding it logs and returns without
               // setting started.
               retry:
               for(int retries=1;;++retries) {
                    // 99999 asks for a free prefix. The first bind replaces it with the chosen
                    // prefix, so every later source in the same attempt binds that same prefix. A
                    // fresh array on each attempt starts from 99999 again.
                    final int[] peerNonce=new int[] {99999};
                    final RouteChannel[] users = new RouteChannel[this.sources.length];
                    final ConnectionContext c = this.timer.getConnectionContext();
                    for(int i=0;i<this.sources.length;++i) {
                         final SourceSlot slot = this.sources[i];
                         users[i] = new RouteChannel(c, slot.source.route);
                         PrefixBinding.bind(c, slot.source.route, peerNonce, users[i]);
                         if(users[i].isFinished()) {
                              // the binding has already finished: release the earlier ones and retry
                              for(int j=0; j<i; ++j) users[j].close();
                              if(retries==5) {
                                   Log2.log((Object) ("{%]BRv"+this), 10, "{%]9hh");
                                   return;
                              }
                              continue retry;
                         }
                         // Still 99999 after binding means no prefix was chosen, which fails here.
                         if(peerNonce[0]==99999) {
                              Preconditions.checkArgumentMessage(false, "{%]Ugr");
                         }
                         users[i].setHandler(this.pipeline.createNonceRequest(nonce, slot));
                    }
                    // The chosen prefix and the nonce go out over the first session only.
                    this.sessions[0].sendBytes(peerNonce[0], nonce);
                    this.enqueueAll(users);
                    break;
               }
          }
          this.started = true;
          this.pipeline.start();
     }

     @Override
     public boolean isRunning() {
          throw unsupported();
     }

     /**
      * nextSeq and baseSeq start 4095 below Integer.MAX_VALUE, so sequence numbers wrap within the
      * first 4096 blocks. Deltas are taken by subtraction and stay correct across the wrap.
      */
     int nextSeq = 2147479552;
     private int window = 1 + 98; // initial window
     private boolean blocked = false;
     final SplitSender pipeline;
     StreamPipe[] sessions;
     private final RingDeque buffer = new RingDeque(10);
     private int baseSeq = 2147479552;

     SplitStreamSession(final Program p, final StreamFactory2 fwd, final StreamFactory2 back, final SourceSlot[] broadcasters,
               final boolean isClient) {
          super(p, fwd, back);
          this.sources = broadcasters;
          // The side depends only on the type of the back factory.
          this.serverSide = (back instanceof SplitStream);
          if(isClient) {
               // A client session must be client side and has no pipeline, so getAttribute(15)
               // reports TRUE for it.
               Preconditions.checkArgument(this.isClientSide());
               this.pipeline = null;
          } else {
               this.pipeline = new SplitSender(this);
               this.attach(this.pipeline);
          }
     }

     private boolean hasPending2() {
          // && binds tighter than ||: pending data, or a non-empty buffer whose first slot is
          // filled.
          return this.pendingData != null || !this.buffer.isEmpty() &&
            this.buffer.firstKey()!=null;
     }

     /** Passes the requested sequence number to every session and deactivates the one with
      * the lowest activity value; the requestor is favoured by 500.
      * @param requestedSeq 
      * @param requestor 
      */
     void rebalance(final int requestedSeq, final StreamPipe requestor) {
          // Sequence 0 is ignored. Every session is offered the sequence. The one with the lowest
          // activity is deactivated, and the requestor counts 500 lower than its own value, so it
          // is picked unless another session is more than 500 below it. Ties keep the first
          // session found.
          if(requestedSeq==0) return;

          StreamPipe zombie = null;
          long latestActivity = Long.MAX_VALUE;
          final StreamPipe[] ss=this.sessions;
          for(int i=0;i < ss.length;++i) {
               ss[i].offerSeq(requestedSeq);
               long n = ss[i].lastActivity;
               if(ss[i]==requestor) n -= 500L;
               if(n < latestActivity) {
                    latestActivity=n;
                    zombie = ss[i];
               }
          }

          if(zombie!=null) {
               zombie.setActive(false); 
          }
     }

     // Stores a received block in the reorder buffer
     void storeBlock(final int blockNum, final ByteReader p) {
          // For example, with baseSeq 2147479552, block 2147479560 gives delta 8. A negative delta
          // is a block already passed and is dropped.
          final int delta = blockNum-this.baseSeq;

          if(this.closed || delta < 0) return;

          // A block more than 1000 ahead of the base is dropped
          if(delta>1000) {
               Log2.log((Object) ("{%]BA4"+blockNum+"{%]SC2"+this.baseSeq), 10, "{%]9hh");
               return;
          }

          // The buffer must hold index delta; at most 1001 slots, as larger deltas returned above.
          this.buffer.reserve(1+delta, 1000);

          // Only the first copy of a block is stored; duplicates are ignored.
          if(this.buffer.get(delta) == null) {
               final byte[] data = p.toByteArray();
               this.buffer.set(delta, data);
               if(this.pendingData==null  && delta==0) {
                    unsupported();
               }
          }
     }

     // Blocks the session while data is pending, otherwise finishes with 40103
     void requestRefresh() {
          if(this.isFinished()) return;
          if(this.hasPending2() && !this.closed) {
               this.blocked = true;
               this.swapMode(10002);
               // started implies a pipeline, because onStart3 returns early without one.
               if(this.started) this.pipeline.close();
               return;
          }
          applyState(40103);
     }

     @Override
     public void onStatus(final Outcome v) {
          if(this.started) this.pipeline.close();
          adoptOutcome((KeyedValue) v);
     }

     @Override
     public void onMessage(final String s) {
          throw unsupported();
     }

     @Override
     public Object getAttribute(final int id, final Object defValue) {
          final Boolean result;
          // Id 15 reports whether this is a client session. Other ids are logged and give null;
          // defValue is never returned.
          if(id==15) {
               result = this.pipeline==null ? Boolean.TRUE : Boolean.FALSE;
          } else {
               Log2.log((Object) ("{%]S66"+id+"{%]D42"+this), 15, "{%]9hh");
               result = null;
          }
          return result;
     }

     /**
      * Starts the single pipe to the given source
      */
     void startWith(final RingBuffer result, final SourceSlot slot, final ChannelHandler c) {
          this.source = slot;
          final StreamPipe p = new StreamPipe(this, slot, 0, result, c);
          this.sessions = new StreamPipe[] {p};
          p.start();
     }

     void updateWindow(final int nextSeq, final StreamPipe s) {
          if(window<=0) unsupported();
          // The window only grows. For example, with this.nextSeq 100 and nextSeq 150 it becomes
          // at least 51.
          window = Math.max(window, nextSeq-this.nextSeq+1);
     }

     @Override
     protected void onStart() {
          // Requires sessions to be set; every pipe's stream is closed before the base start runs.
          final StreamPipe[] streams=this.sessions;
          for(int i=0;i<streams.length;++i) {
               streams[i].stream.close();
          }
          super.onStart();
     }

     final boolean isClientSide() {
          return !this.serverSide;
     }

     final boolean isServerSide() {
          return this.serverSide;
     }

     int getLimit2() {
          // Matches storeBlock, which drops blocks more than 1000 past baseSeq.
          return this.baseSeq + 1000;
     }

     @Override
     public String toString() {
          return this.isServerSide() ? this.id+"{%]eOL" : "{%]V6L"+this.id+"{%]YVa"+this.source;
     }

     /**
      * Always throws, so callers can write throw unsupported() to satisfy the compiler.
      */
     static RuntimeException unsupported() {
          throw new CipherException();
     }

     @Override
     public int getReadLimit() {
          throw unsupported();
     }

     @Override
     public int getCount2() {
          throw unsupported();
     }

     @Override
     public boolean write(final ByteReader bag, final boolean isIpV4, final RingBuffer buffer) {
          throw unsupported();
     }

     @Override
     public int getQueuedCount() {
          throw unsupported();
     }
}
