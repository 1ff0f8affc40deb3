/*
 * Holds a boolean shared between threads; reads and swaps synchronize on the instance.
 */
package prirono.util;

import prirono.Monitor;

public final class BooleanFlag extends Monitor {
private boolean value;
public BooleanFlag(boolean initVal) { this.value = initVal; }
public synchronized boolean getAndSet(boolean newVal) {
    final boolean result = this.value;
    this.value = newVal;
    return result;
}
public synchronized boolean get() { return this.value; }
}
