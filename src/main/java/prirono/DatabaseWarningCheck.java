/*
 * Keeps a "warning"/"ipdatabaseneeded" clock open exactly while the owner's id counter is positive
 * and RegionData is not loaded. Each run opens the clock from the network queue or closes it when
 * the wanted state has changed, and otherwise does nothing.
 */
package prirono;

public class DatabaseWarningCheck implements Runnable {
  final ClientSession owner;
  SessionClockFactory warningHandle = null;

  DatabaseWarningCheck(ClientSession owner) {
    this.owner = owner;
  }

  public void run() {
    boolean needed = true;
    if (ClientSession.getIdCounter(this.owner).value() <= 0 || RegionData.isLoaded()) {
      needed = false;
    }
    // act only when the warning state differs from what is wanted
    if (needed != (this.warningHandle != null)) {
      if (this.warningHandle != null) {
        this.warningHandle.close();
        this.warningHandle = null;
      } else {
        this.warningHandle = ClientSession.backgroundExecutorOf(this.owner).getNetworkQueue().current();
        this.warningHandle.createClock(ClientSession.backgroundExecutorOf(this.owner).getStats().getGroup("warning").get("ipdatabaseneeded"), 0L, 1L);
      }
    }
  }
}
