/*
 * A task scheduler that, once ready, attaches to a Session, posts an initial flush and records its
 * start time. emit writes each counter to an Emitter. With replay enabled, a StampedValueNode that
 * has a position and a slot is written as a ReplayEntry holding the slot's previous min and max
 * and the new position, after which both are set to that position. The static accessors let
 * package code read and set the hint, buffer, window and other fields.
 */
package prirono;

import prirono.collections.util.ObjectSet;

public final class TransferStream extends TaskScheduler2
{
	 private long startTime;
	 private long lastTime;
	 private MinMaxTracker window;
	 private Envelope hint;
	 private ObjectSet buffer;
	 private final Runnable tickTask = new QueueFlusher(this);
	 private Session helper;
	 private RangeComparer sink;
	 private boolean replayEnabled;

	 @Override
	 public void onReady()
	 {
	  // Without replay no window is created, so the session is attached with a null window.
	  if (this.replayEnabled) {
	    this.window = new MinMaxTracker(this.helper);
	  }
	  this.helper.attach(this, this.window);
	  post(new InitialQueueFlusher(this));
	  // The start and last times are set to the same reading after the initial flush is posted.
	  this.startTime = (this.lastTime = SystemClock3.currentTime());
	 }

	 private void emit(Emitter emitter, CounterSetter setter)
	 {
	   StampedValueNode node;
		 if ((setter instanceof StampedValueNode) && (this.replayEnabled)) {
	     node = (StampedValueNode)setter;
	    // A position of Long.MIN_VALUE or a slot of -1 sends the node to plain writeValueTo. For
	    // slot 2 with min 10, max 30 and position 40, the entry carries 10, 30 and 40, and then
	    // min and max both become 40.
	    if ((node.position != -9223372036854775808L) && (node.slot != -1)) {
	       emitter.write(setter.target, new ReplayEntry(setter.options, this.window.mins[node.slot], this.window.maxs[node.slot], node.position));
	      this.window.mins[node.slot] = (this.window.maxs[node.slot] = node.position);
	     return;
	    }
	   }
	  setter.writeValueTo(emitter);
	 }

	 static void setHint(TransferStream tickSender, Envelope envelope) { tickSender.hint = envelope; }

	 public TransferStream(Program scheduler, boolean replayEnabled, Session helper, RangeComparer sink)
	 {
	  super(scheduler);
	  this.helper = helper;
	  this.sink = sink;
	  this.replayEnabled = replayEnabled;
	 }

	 static MinMaxTracker windowOf(TransferStream tickSender) {
	  return tickSender.window;
	 }

	 static Envelope hintOf(TransferStream tickSender) {
	  return tickSender.hint;
	 }

	 static Session helperOf(TransferStream tickSender) {
	  return tickSender.helper;
	 }

	 static ObjectSet bufferOf(TransferStream tickSender) {
	  return tickSender.buffer;
	 }

	 static RangeComparer sinkOf(TransferStream tickSender) {
	  return tickSender.sink;
	 }

	 static void setBuffer(TransferStream tickSender, ObjectSet objectSet) {
	  tickSender.buffer = objectSet;
	 }

	 static void emitFor(TransferStream tickSender, Emitter emitter, CounterSetter countersetter)
	 {
	  tickSender.emit(emitter, countersetter);
	 }
}
