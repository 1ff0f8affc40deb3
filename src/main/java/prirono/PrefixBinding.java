/*
 * Shares one listener, opened on a prefix URI, among many callers that each claim a 16-bit prefix
 * number. An accepted channel whose remote maps to a prefix in indexBindings gets that prefix
 * written as two bytes before it is read further. bind finds or creates the PrefixBinding
 * registered for the URI and allocates each requested prefix. run opens the listener, runs again
 * on each of its state changes and pushes the current URI to every bound channel, then adopts the
 * listener's result once it ends. The bindings map is guarded by lock and the sessions registry by
 * statusTag; where both are held, statusTag is taken first.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.ByteReader;
import prirono.util.RingBuffer;
import prirono.util.Runnables;

public final class PrefixBinding
extends PendingRunner
implements Completable,
Runnable {
   private final SocketSystem context;
   private ObjectHashMap indexBindings = null;
   private Listener2 binding = null;
   private ContainerNode prefixUri;

   @Override
   public void accept(final RingBuffer pr, final ChannelHandler s) {
      int prefix=-1;
      if(this.indexBindings!=null) {
         Object result;
         synchronized(this.lock) {
            result = this.indexBindings.transform(s.getRemote());
         }
         if(result!=null) {
            // Masking gives the unsigned value, so a stored Short of -1 writes prefix 65535.
            prefix = ((Short) result).shortValue() & 0xffff;
            // write the two prefix bytes to the channel:
            final RingBuffer p = new RingBuffer(2);
            p.writeShort(prefix);
            final int wr = s.read((ByteReader) p);
            // If the channel took fewer than both prefix bytes, it is closed without being read.
            if(wr != 2) {
               Log2.log((Object) ("{%]CrP"+s), 138, "{%]ZSx");
               s.close();
               return;
            }
         }
      }
      final BufferedStream block = new BufferedStream(s, 2);
      block.start();
      // give up on the read after 5 seconds
      if(!block.isFinished()) {
         block.setTimeout(5000);
      }
      block.submit(new ResponseHandlerTask(this, block, s, prefix));
   }

   private final Monitor lock;
   private final ObjectHashMap bindings = new ObjectHashMap();

   @Override
   public boolean isDone() {
      return true;
   }

   @Override
   public void run() {
      // The first run opens the listener and returns. Later runs come from the binding's state
      // changes.
      if(this.binding==null) {
         this.binding = this.prefixUri.openStream(this.timer.getConnectionContext(), this);
         this.attach(this.binding);
         this.binding.submit((Runnable) this); // run again when the binding changes state
         this.submit(Runnables.toRunnable(this.binding));
         return;
      }
      if(this.binding.hasEnded()) {
         adoptResult((StateReader) this.binding, "prefixbase");
      } else if(this.binding.isInProgress()) {
         // A wildcard-port URI is replaced with the address the binding reports and registered in
         // sessions only now, because bind skips registering wildcard URIs.
         if(this.prefixUri!=this.binding.getState() && this.prefixUri.hasWildcardPort()) {
            // adopt the URI reported by the binding
            this.prefixUri = this.binding.getState();
            synchronized(this.context.statusTag) {
               this.context.sessions.put(this.prefixUri, this);
            }
         }
         this.activate();
         final Object[] bound;
         synchronized(this.lock) {
            bound = this.bindings.valuesArray();
         }
         // The channels are copied under lock, so fetch is called on each without holding it.
         for(int i=0;i<bound.length;++i) ((CompletableChannel) bound[i]).fetch(this, "prefix", this.prefixUri);
      }
   }

   @Override
   protected Object transform(final int op, final Object prim) {
      // All bindings are taken, the registry entry is dropped and the listener is closed before
      // the state changes. Each old channel is then completed with a named proxy error.
      final CompletableChannel[] old = takeBindings(false);
      final Object next = super.transform(op, prim);
      notifyChange(op, next);
      if(old!=null && old.length!=0) {
         final KeyedValue b = ProxyError.wrapNamed(this, "prefix");
         for(int i = 0;i < old.length;++i) old[i].complete(b);
      }
      return next;
   }

   public void unbindAll(final int[] ports) {
      for(int i=0;i<ports.length;++i) unbind(ports[i]);
   }

   /**
    * Binds the given prefixes at the URI for the binder. A prefix of 99999 asks for a free one
    * and is replaced in the array by the prefix chosen.
    * @param c
    * @param uri         The prefix URI to bind.
    */
   public static void bind(final ConnectionContext c, final ContainerNode uri, final int[] ports, final CompletableChannel binder) {
      final SocketSystem owner = c.owner;
      final ContainerNode uri0 = uri.rebind(Transformer2.limitedFlow);
      synchronized(owner.statusTag) {
         final Object existing = owner.sessions.transform(uri0);
         PrefixBinding result = null;
         // if there's no entry yet, create one
         if(existing instanceof PrefixBinding) {
            result = (PrefixBinding) existing;
         } else {
            result = new PrefixBinding(c.parent, uri0);
            // Wildcard-port URIs are left out of the registry here; run registers them once the
            // bound address is known.
            if(!uri0.hasWildcardPort()) owner.sessions.put(uri0, result);
         }
         for(int p=0;p<ports.length;++p) {
            final int bin = result.allocate(ports[p], binder, c.randomSource);
            // 88888 is allocate's failure value. Prefixes already allocated in this call are
            // released first, using ports[j], which for a 99999 request already holds the prefix
            // that was chosen.
            if(bin==88888) {
               for(int j=0;j<p;++j) result.unbind(ports[j]);
               binder.failWithMessage(40106, "Already bound: prefix "+ports[p]+" at "+uri0);
               return;
            }
            // For example, with ports {99999, 7}, if allocate picks 12 for the first entry, the
            // array becomes {12, 7}.
            if(ports[p]==99999) ports[p]=bin;
         }
         binder.fetch(result, "prefix", result.prefixUri);
         binder.submit(new ArrayDispatchTask(result, ports));
      }
   }

   private PrefixBinding(final ConnectionContext cfg, final ContainerNode rest) {
      super(cfg.config);
      this.lock = Monitor.monitorOf(this);
      this.context = cfg.owner;
      this.prefixUri = rest;
      // Submitting itself makes run execute through the config's runner, which opens the listener.
      cfg.config.submit(this);
   }

   /**
    * Unbind a port
    *
    * @param port the prefix to release; when none remain, a check task is scheduled
    */
   public void unbind(final int port) {
      synchronized(this.lock) {
         this.bindings.remove(new Short((short) port));
         // The check task is scheduled only when the last binding has been removed.
         if(!this.bindings.isEmpty()) return;
      }
      this.timer.submit(new QuietCheckTask(this));
   }

   private int allocate(final int index, final CompletableChannel task, final ShortIdGenerator nonces) {
      // New prefixes are refused unless the listener is in progress.
      if(!this.isInProgress()) {
         Log2.log((Object) ("{%]tKj"+this.prefixUri), 5, "{%]ZSx");
         return 88888;
      } 
      Short key;
      synchronized(this.lock) {
         if(index==99999) {
            // Free prefixes are handed out only while fewer than 21834 bindings exist.
            if(this.bindings.size() >= 21834) {
               Log2.log((Object) ("{%]YSg"+this.prefixUri+"{%]wRH"), 10, "{%]ZSx");
               return 88888;
            }
            short nextKey = nonces.current();
            while(this.bindings.containsKey(key = new Short(nextKey))) {
               nextKey = nonces.nextNonReserved();
            }
         } else {
            // An explicit index is cast to short, so 70000 is stored as 4464.
            key = new Short((short) index);
            if(this.bindings.containsKey(key)) {
               Log2.log((Object) ("{%]K8Y"+this.prefixUri+"{%]ZAC"+index+"{%]W1u"), 12, "{%]ZSx");
               return 88888;
            }
         }
         this.bindings.put(key, task);
      }

      if(this.context.config.logEnabled) {
         Log2.log((Object) ("{%]RBU"+key+"{%]ao5"+this.prefixUri), 15, "{%]ZSx");
      }
      // The short is sign-extended, so a prefix above 32767 comes back negative; for example,
      // 40000 returns -25536.
      return key.intValue();
    }

   static CompletableChannel[] takeBindingsOf(final PrefixBinding v, final boolean all) {
      return v.takeBindings(all);
   }

   static boolean applyStateOf(final PrefixBinding v, final int id) {
      return v.applyState(id);
   }

   static ObjectHashMap bindingMap(final PrefixBinding v) {
      return v.bindings;
   }

   /**
    * Removes all bindings, unregisters this binding and closes its listener.
    * With onlyIfEmpty set, returns null and does nothing while bindings remain.
    */
   private CompletableChannel[] takeBindings(final boolean onlyIfEmpty) {
      final CompletableChannel[] result;
      synchronized(this.context.statusTag) {
         synchronized(this.lock) {
            // With onlyIfEmpty set and bindings remaining, nothing is removed and nothing is
            // closed.
            if(onlyIfEmpty && !this.bindings.isEmpty()) return null;
            result = new CompletableChannel[this.bindings.size()];
            this.bindings.copyValues(result);
            this.bindings.clear();
         }
         // The registry entry is removed only if it still maps to this instance, so another
         // binding registered under the same URI is left alone.
         if(this.context.sessions.transform(this.prefixUri) == this) this.context.sessions.remove(this.prefixUri);
         if(this.binding!=null) this.binding.close();
      }
      return result;
   }

    @Override
    public ConfigNode getRouteInfo() {
       return this.prefixUri;
    }

    /**
     * Logs each state change of a binding when the manager's log is on.
     */
    private void notifyChange(final int op, final Object next) {
       if(this.context.config.logEnabled) {
          Log2.log((Object) (this+" "+this.prefixUri+" -> "+StatusCodes.describe(op)+": "+next), 15, "{%]ZSx");
       }
    }

    static ContainerNode prefixOf(final PrefixBinding v) {
       return v.prefixUri;
    }

    static Monitor lockOf(final PrefixBinding v) {
       return v.lock;
    }

    static SocketSystem contextOf(final PrefixBinding v) {
       return v.context;
    }
}
