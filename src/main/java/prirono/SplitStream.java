/*
 * Stream factory that spreads one logical stream across several child container nodes. bindSource
 * rebinds each child through a Transformer2 and reuses this instance when neither the children nor
 * the attributes changed. buildSession puts a split header in front of the prefetched data and
 * starts a staggered request over one slot per child key. buildStream opens one prefixed stream
 * per child and waits for all of them. Hashing and accepts depend only on the children array.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.RingDeque;
import prirono.util.ArrayUtils;
import prirono.util.RingBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class SplitStream extends StreamFactory2 {
	
   public final ContainerNode[] children;
   /**
    * Built from children by TransportDescriptor.createAll, and kept in step with children by every
    * constructor path used here.
    */
   final TransportDescriptor[] childKeys;
   
   /**
    * Computed once in the constructor, because the children array is fixed.
    */
   private final int hash;

   @Override
   public TextAppender transform(TextAppender appender) {
      // Children A and B print as "[A|B]", while a single child A prints as just "A". The "+split"
      // suffix follows in both cases.
      if (this.children.length != 1) {
         appender.appendChar('[');

         for(int i = 0; i < this.children.length; ++i) {
            if (i != 0) {
               appender.appendChar('|');
            }

            this.children[i].transform(appender);
         }

         appender.appendChar(']');
      } else {
         this.children[0].transform(appender);
      }

      return appender.appendOrNull("+split");
   }

   @Override
   public ConfigNode[] getChildren() {
      return this.children;
   }

   @Override
   public StreamFactory2 bindSource(Transformer2 rebinder) {
      SplitStream result = this;
      ContainerNode[] rebound = new ContainerNode[this.children.length];
      boolean unchanged = true;
      for (int i = 0; i < this.children.length; ++i) {
         // Identity comparison is enough here: applyToUr returns the same instance when the
         // transformer is disabled.
         ContainerNode child = rebinder.applyToUr(this.children[i]);
         if (child != this.children[i]) {
        	 unchanged = false;
         }
         rebound[i] = child;
      }
      // reconcile returns node.attributes itself when nothing changed, which makes the identity
      // check below meaningful.
      MapCollection newCollection = rebinder.reconcile(this);
      TransportDescriptor[] keys;
      if (unchanged) {
    	 /*
    	  * Children unchanged: return this if the collection is the same too,
    	  * otherwise copy with the same children and keys and the new collection.
    	  */
         if (newCollection == this.attributes) {
            return result;
         }
         rebound = this.children;
         keys = this.childKeys;
      } else {
         // Keys are rebuilt only when at least one child changed.
         keys = TransportDescriptor.createAll(rebound);
      }
      result = new SplitStream(rebound, keys, newCollection);
      return result;
   }

   @Override
   public RequestHandle buildSession(ConnectionContext context, ConnectionType target, RingBuffer data) {
      int code;
      // Null or empty data gets a fresh 8-byte buffer and code 2147479552; non-empty data gets
      // 2147479553.
      if (data == null || data.isEmpty()) {
         data = new RingBuffer(8);
         code = 2147479552;
      } else {
         // Data of 5999 bytes is kept whole, while 6000 bytes or more is cut down to 4000.
         if (data.length() >= 6000) {
	        // keep at most 4000 bytes of the prefetched data
	        RingBuffer capped = new RingBuffer(4020);
	        capped.claim(20);
	        capped.skip(20L);
	        capped.appendFrom(data, 4000);
	        data = capped;
         }
         StreamPipe.writeFrameStart(data);
         code = 2147479553;
      }
      // Both calls prepend, so the short 645 ends up ahead of the query bytes, and both end up
      // ahead of the data.
      data.prependBytes(SplitStreamSession.SPLIT_QUERY);
      data.prependShort(645);
      SplitStreamSession.unsupported();

      final RequestHandle connectionSink = new RequestHandle(context, this);
      // With no target, the handle gets state 40027 and is returned without starting any request.
      if (target == null) {
         connectionSink.applyState(40027);
      } else {
         final SourceSlot [] slots = SourceSlot.createSlots(this.childKeys);
         // One slot per child key. A single slot takes the target as is; otherwise expand must
         // return at least one target per key.
         if (slots.length == 1) {
            slots[0].target = target;
         } else {
            ConnectionType[] targets = target.expand(this.childKeys.length);
            for (int i = 0; i < slots.length; ++i) {
               slots[i].target = targets[i];
            }
         }
         // The request is started before the listener and socket exist, then attached to the sink
         // before the connect task is submitted.
         StaggeredRequest timedRequest = new StaggeredRequest(context.config, new ChainIterator(this, slots, context, data));
         timedRequest.start();
         HandshakeSocketListener listener = new HandshakeSocketListener(this, connectionSink, slots, code, timedRequest);
         ChunkedBuffer socket = new ChunkedBuffer(SplitStreamSession.SPLIT_REPLY, "split3!", listener);
         socket.length = 4000;
         connectionSink.attach(timedRequest);
         timedRequest.submit(new SocketConnectTask(this, timedRequest, socket, connectionSink));
      }
      return connectionSink;
   }

   private SplitStream(ContainerNode[] children, TransportDescriptor[] childKeys, MapCollection collection) {
      super(collection);
      this.children = children;
      this.childKeys = childKeys;
      // Hash is seed 199832, times 19, plus each child's hash. For example, one child hashing to 5
      // gives 3796813; with many children the value wraps on overflow.
      int code = 199832;
      for (int i = 0, iMax = children.length; i < iMax; ++i) {
    	  code = code * 19 + children[i].hashCode();
      }
      this.hash = code;
   }
   
   @Override
   public ProtocolListener buildStream(final ConnectionContext context) {
	  final ChannelListener channelListener = new ChannelListener(context.config, this);
      // All DataHandlers share this one array and each uses its own index i; nothing fills it in
      // this method.
      SourceSlot[] slots = new SourceSlot[this.children.length];
      Listener2[] listeners = new Listener2[slots.length];
      for (int i = 0; i < slots.length; ++i) {
         DataHandler handler = new DataHandler(this, channelListener, slots, i);
         ChunkedBuffer buffer = new ChunkedBuffer(SplitStreamSession.SPLIT_QUERY, "split3", handler);
         buffer.data = SplitStreamSession.SPLIT_REPLY;
         buffer.autoFlush = false;
         buffer.length = 4000;
         // Each child is wrapped with the same 645 prefix that buildSession puts in front of
         // outgoing data.
         listeners[i] = (new PrefixStream(645, this.children[i])).openStream(context, buffer);
      }
      channelListener.awaitAll(listeners, new ReconfigureTask(this, listeners, slots, channelListener));
      return channelListener;
   }

   @Override
   protected boolean accepts(Object another) {
      boolean result;
      if (!(another instanceof SplitStream)) {
         result = false;
      } else {
    	 SplitStream other = (SplitStream)another;
         // Only children are compared; attributes and childKeys play no part.
         result = ArrayUtils.equalsArrays(this.children, other.children);
      }
      return result;
   }

   @Override
   protected XmlNode buildXml(ObjectHashMap attributes) {
      XmlNode[] children = new XmlNode[this.children.length];
      for (int i = 0; i < children.length; ++i) {
         children[i] = this.children[i].toXml();
      }
      XmlNode node = new XmlNode("split4", attributes);
      node.addAllChildren(new RingDeque(children, false));
      return node;
   }

   public SplitStream(ContainerNode [] children) {
      this(children, TransportDescriptor.createAll(children), null);
   }

   @Override
   public int getRouteCost() {
      // Cost is the cheapest child minus 3: children costing 10 and 7 give 4, and an empty array
      // gives Integer.MAX_VALUE - 3.
      int min = Integer.MAX_VALUE;
      ContainerNode[] nodes = this.children;

      for(ContainerNode child : nodes) {
         min = Math.min(min, child.getRouteCost());
      }

      return min - 3;
   }

   @Override
   public int hashCode() {
      return this.hash;
   }

   /**
    * The marker argument is ignored; this only forwards to the private constructor.
    */
   SplitStream(ContainerNode[] children, TransportDescriptor[] childKeys, MapCollection collection, SplitStream marker) {
      this(children, childKeys, collection);
   }

   @Override
   public ConfigNode getParent() {
      // A parent exists only when there is exactly one child.
      return this.children.length == 1 ? this.children[0] : null;
   }
}
