/*
 * Holds one timed XML entry for a name and shares it with ConfigLoader listeners. lookup registers
 * a listener and returns the entry only while its start time has not passed. store replaces the
 * entry, pushes it to every listener and schedules run at its start. run, driven by the session's
 * scheduler, asks the session to tick while listeners wait on a due entry. It drops this object
 * from the session cache once no listener remains and the entry has ended.
 */
package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.DurationFormat;
import prirono.util.StringUtil;
import prirono.util.TextBuffer;
import prirono.util.xml.XmlNode;

public final class DirectoryClient extends ResourceSlot implements Runnable {
   private final RingDeque listeners = new RingDeque();
   private final DirServerLookup session;
   private final String key;
   /**
    * Starts with times of -1, so lookup first returns null and any listener makes the entry stale
    * at once.
    */
   private TimedNode entry;

   void notifyListeners(int sourcePriority) {
      if(!this.listeners.isEmpty()) {
         // Listeners receive null instead of an entry whose end time has passed.
         TimedNode node = this.entry.end > this.session.context.nowMillis()?this.entry:null;
         Object[] listeners = this.listeners.toArray();

         for(int altSource = 0; altSource < listeners.length; ++altSource) {
            ((ConfigLoader)listeners[altSource]).scheduleStore(this.name, node, sourcePriority);
         }

      }
   }

   @Override
   public void run() {
      long now = this.session.context.nowMillis();
      if(this.isStale(now)) {
         this.session.tick();
      } else if(this.listeners.isEmpty() && now >= this.entry.end) {
         // The cache must still map this name to this object; any other object there fails the
         // check.
         Preconditions.checkState(this.session.cache.remove(this.name) == this);
      }

   }

   @Override
   TimedNode lookup(ConfigLoader source) {
      this.listeners.addIfAbsent(source);
      this.session.pool.add(this);
      if(this.entry.start >= this.session.context.nowMillis()) {
         // Scheduling happens only when the listener set has exactly one member, so only the
         // listener that makes the set non-empty books a run.
         if(this.listeners.size() == 1) {
            this.session.context.scheduleAt(this.entry.start, 60000, this);
         }

         return this.entry;
      } else {
         return null;
      }
   }

   DirectoryClient(DirServerLookup session, String name) {
      super(name);
      this.session = session;
      this.key = StringUtil.decapitalize(name);
      this.entry = new TimedNode((XmlNode)null, -1L, -1L);
   }

   @Override
   public String toString() {
      TextBuffer buffer = new TextBuffer();
      buffer.appendOrNull("dirclient element '").appendOrNull(this.name).appendOrNull("{%]ZTh");
      if(this.entry.node != null) {
         buffer.appendOrNull("{%]pKd");
      }

      if(this.session.context.nowMillis() > this.entry.end) {
         DurationFormat.appendRelativeToText(buffer.appendOrNull("expired "), this.session.context, this.entry.end);
      } else {
         DurationFormat.appendRelativeToText(buffer.appendOrNull("refresh "), this.session.context, this.entry.start);
      }

      return buffer.toString();
   }

   void unregister() {
      this.listeners.clear();
      this.session.context.cancel(this);
   }

   @Override
   void unsubscribe(ConfigLoader listener) {
      this.listeners.removeKey(listener);
      if(this.listeners.isEmpty()) {
         this.session.pool.removeKey(this);
         // With no listeners left, run is booked for the entry's end so it can then remove this
         // object from the cache.
         this.session.context.scheduleAt(this.entry.end, 10000, this);
      }

   }

   @Override
   void store(TimedNode entry) {
      this.entry = entry;
      if(!this.listeners.isEmpty()) {
         Object[] listeners = this.listeners.toArray();

         for(int i = 0; i < listeners.length; ++i) {
            ((ConfigLoader)listeners[i]).scheduleStore(this.name, entry, 0);
         }

         this.session.context.scheduleAt(entry.start, 0, this);
      }
   }

   XmlNode getXmlNode() {
      return this.entry.node;
   }

   String getKey() {
      return this.key;
   }

   boolean isStale(long now) {
      return !this.listeners.isEmpty() && this.entry.start <= now;
   }
}
