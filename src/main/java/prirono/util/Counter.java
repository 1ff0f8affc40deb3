/*
 * Integer counter shared between threads; every method except toString synchronizes on the
 * instance.
 */
package prirono.util;

import prirono.Monitor;

public final class Counter extends Monitor {
private int count;

@Override
public String toString() {
    return String.valueOf(this.count);
}
public Counter(int startVal) { this.count = startVal; }
public Counter() { this.count = 0; }
public synchronized int increment() { return ++this.count; }
/**
 * Returns the new total after adding.
 */
public synchronized int add(int count){ return this.count += count; }
/**
 * Returns the previous count and stores val.
 */
public synchronized int getAndSet(int val) {
    final int result = this.count;
    this.count = val;
    return result;
}
public synchronized int value() { return this.count; }
}
