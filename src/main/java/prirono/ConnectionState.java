/*
 * Mutable record of one connection owned by an AddressProvider: slot arrays, byte totals, flags
 * and counters. Its creation time is read once from the given time source.
 */
package prirono;

import prirono.util.Counter;
import prirono.util.LongCounter;
import prirono.util.BooleanFlag;

public final class ConnectionState {
public ConnectionState(final AddressProvider owner,final TimeSource2 t) {
  this.owner = owner;
  this.createdAt = t.currentTime();
  // buffer is seeded with that same reading, so both start from one clock value.
  this.buffer = new LongCounter(this.createdAt);
}
public AddressProvider owner;
public final LongCounter buffer;
/**
 * Empty arrays rather than null, so they can be iterated before any slots are assigned.
 */
public Url[] inputs = new Url[0];
public Url[] outputs = new Url[0];
public Url activeSlot = null;
public boolean paused = false;
public boolean ready = false;
public final long createdAt;
public boolean closing = false;
public long bytesSent = 0;
public int level = 101;
public long bytesReceived = 0;
public final Counter queue = new Counter(100);
public final Counter pending = new Counter(5000);
public final BooleanFlag throttle = new BooleanFlag(false);
public boolean stopped = false;
public final Counter retryQueue = new Counter(100);
public long connectedAt = 0;
public boolean connected = false;
public long clockOffset = 0;
}
