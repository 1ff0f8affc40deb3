package prirono;

/**
 * Clears the flush signal of a {@link LogController} and deletes its log file if the load meter is non-zero.
 */
public class TempFileCleaner implements Startable {

  final LogController owner;

  TempFileCleaner(LogController controller) {
    this.owner = controller;
  }

  @Override
  public void start() {
    // The flush flag is cleared first. The log file is deleted only when the load meter is
    // non-zero.
    LogController.flushSignalOf(this.owner).getAndSet(false);
    if (this.owner.loadMeter.getValue() != 0L) {
      LogController.logFileOf(this.owner).delete();
    }
  }

}
