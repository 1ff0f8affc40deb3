/*
 * Holds one connection's option switches and name; setFlags overwrites all eight booleans at once
 * from a single bit mask.
 */
package prirono;

public final class ConnectionOptions {
public ConnectionOptions() {
}
/**
 * Bits are 1 compressed, 2 authenticated, 4 reliable, 8 encrypted, 16 ordered, 32 broadcast, 64
 * enabled, 128 closing; for example 72 sets only encrypted and enabled.
 */
public void setFlags(final int f) {
  this.encrypted = (f & 8)!=0;
  this.compressed = (f & 1)!=0;
  this.authenticated = (f & 2)!=0;
  this.reliable =  (f & 4)!=0;
  this.ordered = (f & 16)!=0;
  this.broadcast = (f & 32)!=0;
  this.enabled = (f & 64)!=0;
  this.closing = (f & 128)!=0;
}
public boolean encrypted;
public void setName(final String name) {
  this.name = name;
}
public String name;
public ReceiverStats endpoint;
public boolean compressed = false;
public boolean authenticated = false;
public boolean reliable = false;
public boolean ordered= false;
public boolean broadcast = false;
public boolean enabled = true;
public boolean closing = false;
}
