package prirono;

/**
 * waitFor reports progress and returns true at once. wakeWaiters reports done and always returns
 * false.
 */
public final class ProviderTickHandler extends AbstractTickHandler {
@Override
public String toString() {
  return "{%]1zd";
}
public ProviderTickHandler(final AddressProvider s) {
  this.source = s;
}

@Override
public boolean waitFor(final Monitor m, final long utc) {
  onProgress(utc);
  return true;
}
@Override
public boolean wakeWaiters(final Monitor m) {
  onDone();
  return false;
}
@Override
public final long nowMillis() {
  return this.source.getTimer().nowMillis();
}
private final AddressProvider source;
}
