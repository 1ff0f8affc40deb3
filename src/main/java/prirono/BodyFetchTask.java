/*
 * Buffered body stream owned by a DataReader. When its data runs out, it reports the buffer length
 * to the owner's listener. After each run it delivers the buffer to the owner's sink and finishes
 * the owner, logs and finishes the owner with 40133, or hands itself back to the owner as the
 * "body" child.
 */
package prirono;

import prirono.util.RingBuffer;
import prirono.util.ByteData;

public final class BodyFetchTask extends BufferedStream {
  final DataReader owner;
  final int attemptIndex;
  final ByteData source2;

  BodyFetchTask(DataReader owner, RingBuffer data, int offset, int limit, int attemptIndex) {
    super(DataReader.sourceOf(owner), data, offset, limit);
    this.owner = owner;
    this.attemptIndex = attemptIndex;
    this.source2 = data;
  }

  protected void onEmpty() {
    if (this.owner.listener != null) {
      this.owner.listener.onValue(this.source2.length());
    }
  }

  protected void onAfterRun() {
    // A state equal to attemptIndex wins over the 40001 check. The cast holds because source2 is
    // the RingBuffer passed to the constructor.
    if (this.state == this.attemptIndex) {
      DataReader.getSink(this.owner).accept((RingBuffer) this.source2);
      DataReader.invokeFinish(this.owner, 40001);
    } else if (this.state == 40001) {
      Log2.log((Object) new StringBuilder("{%]lr2").append(this).append("{%]I3c").append(this.source2.length()).append("{%]URz").toString(), 12, "{%]ZSx");
      DataReader.invokeFinish(this.owner, 40133);
    } else {
      DataReader.invokeHandleChild(this.owner, this, "body");
    }
  }
}
