/*
 * Opens ten named Clock entries under the parent RouteHandle during construction. Each is opened
 * with a fixed long argument, and doneBytes and singlets use openSized with a leading 0.
 */
package prirono;

public final class StatCounters
extends RouteHandle {

  final Clock bandwidthEst;
  final Clock latencyEst;
  final Clock noiseEst;
  final Clock runlength;
  final Clock runlengthT;
  final Clock pendingItems;
  final Clock pendingBytes;
  final Clock doneBytes;
  final Clock timeouts;
  final Clock singlets;

  StatCounters(RouteHandle above) {
    super(above);
    this.bandwidthEst = openAt("bandwidthEst", 4294967364L);
    this.latencyEst = openAt("latencyEst", 36L);
    this.noiseEst = openAt("noiseEst", 36L);
    this.runlength = openAt("runlength", 4294967396L);
    this.runlengthT = openAt("runlengthT", 4294967332L);
    this.pendingItems = openAt("pendingItems", 4L);
    this.pendingBytes = openAt("pendingBytes", 100L);
    this.doneBytes = openSized(0L, "doneBytes", 116L);
    this.timeouts = openAt("timeouts", 4L);
    this.singlets = openSized(0L, "singlets", 4294967300L);
  }

}
