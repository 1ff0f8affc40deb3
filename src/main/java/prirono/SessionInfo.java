/*
 * Per-session record holding a host, a connection, a session number, three flags, a last-seen
 * counter, and replaceable log sinks and codecs. The handler-list, reply, alternate and codec
 * accessors all lock one shared monitor. The host and connection are package fields that are set
 * directly and read without that lock.
 */
package prirono;

import prirono.util.BooleanFlag;
import prirono.util.LongCounter;
import prirono.util.BinaryUtil;

public final class SessionInfo implements StreamTransfer {
   /**
    * Captured once when the class loads, so every instance in the process shares it.
    */
   private static final long startTime = System.currentTimeMillis();
   String host;
   ConnectionType connection;
   /**
    * Lock object used by the synchronized accessors below.
    */
   private final Monitor monitor = Monitor.monitorOf(this);
   /**
    * The id is startTime times 1000 plus a random 0..999. For example, startTime 1000 gives ids in
    * 1000000..1000999, so ids in one process differ only in that suffix.
    */
   private final long sessionId = startTime * 1000L + (long)BinaryUtil.random.nextInt(1000);
   public final LongCounter lastSeen = new LongCounter(0L);
   public final BooleanFlag primaryFlag = new BooleanFlag(true);
   private MessageHandler inboundCodec;
   private LogSink alternateHandler;
   public final BooleanFlag secondaryFlag;
   private MessageHandler outboundCodec;
   private LogSink replyHandler;
   public final BooleanFlag tertiaryFlag;
   private final HandlerList handlerList;

   public SessionInfo() {
      this.inboundCodec = new ConsoleLogFormatter();
      this.alternateHandler = new NoOpLogger();
      this.secondaryFlag = new BooleanFlag(false);
      this.outboundCodec = new FileLogFormatter();
      this.replyHandler = new NoOpLogger();
      this.tertiaryFlag = new BooleanFlag(false);
      this.handlerList = new HandlerList();
   }

   @Override
   public long getSessionNumber() {
      // Returns the session id.
      return this.sessionId;
   }

   /**
    * Returns the same list instance that addListener adds to, not a copy.
    */
   public LogSink getHandlerList() {
      synchronized(this.monitor) {
         return this.handlerList;
      }
   }

   public void setReplyHandler(LogSink handler) {
      synchronized(this.monitor) {
         this.replyHandler = handler;
      }
   }

   @Override
   public void addListener(LogSink handler) {
      synchronized(this.monitor) {
         this.handlerList.add(handler);
      }
   }

   public void setAlternateHandler(LogSink handler) {
      synchronized(this.monitor) {
         this.alternateHandler = handler;
      }
   }

   public LogSink getAlternateHandler() {
      synchronized(this.monitor) {
         return this.alternateHandler;
      }
   }

   public MessageHandler getOutboundCodec() {
      synchronized(this.monitor) {
         return this.outboundCodec;
      }
   }

   public MessageHandler getInboundCodec() {
      synchronized(this.monitor) {
         return this.inboundCodec;
      }
   }

   /**
    * Reads the package field directly, without the monitor.
    */
   @Override
   public ConnectionType getStream() {
      return this.connection;
   }

   public LogSink getReplyHandler() {
      synchronized(this.monitor) {
         return this.replyHandler;
      }
   }

   /**
    * Returns the host field, which is null until package code sets it.
    */
   @Override
   public String getName() {
      return this.host;
   }

   public static long getStartTime() {
      return startTime;
   }
}
