/*
 * Once the owner's factory has ended, fetches a resource for every name the owner's map cannot yet
 * transform and stores each entry those resources yield. It then submits a ResultRunnable when
 * nothing was fetched, or steps the factory again. The owner's counter is reset and then counts
 * this run's fetches.
 */
package prirono;

public class PendingLoadRunner implements Runnable {
  final ConfigLoader owner;

  PendingLoadRunner(ConfigLoader owner) {
    this.owner = owner;
  }

  static ConfigLoader getOwner(PendingLoadRunner runner) {
    return runner.owner;
  }

  public void run() {
    if (this.owner.getFactory(this.owner).hasEnded()) {
      this.owner.setCounter(this.owner, 0);
      for (int i = 0; i < this.owner.getNames(this.owner).length; i++) {
        if (this.owner.getMap(this.owner).transform(this.owner.getNames(this.owner)[i]) == null) {
          this.owner.getSlots(this.owner)[i] = this.owner.getFactory(this.owner).getResource(this.owner.getNames(this.owner)[i]);
          ConfigLoader loader = this.owner;
          loader.setCounter(loader, loader.getCounter(loader) + 1);
        }
      }
      // This method never clears slots, so a slot filled on an earlier run is looked up again
      // here.
      for (int i = 0; i < this.owner.getNames(this.owner).length; i++) {
        if (this.owner.getSlots(this.owner)[i] != null) {
          TimedNode entry = this.owner.getSlots(this.owner)[i].lookup(this.owner);
          if (entry != null) {
            this.owner.storeEntryFor(this.owner, this.owner.getNames(this.owner)[i], entry, false);
          }
        }
      }
      if (this.owner.getCounter(this.owner) == 0) {
        this.owner.timer.submit(new ResultRunnable(this));
      } else {
        this.owner.getFactory(this.owner).step();
      }
    }
  }
}
