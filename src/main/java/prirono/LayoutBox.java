package prirono;

public abstract class LayoutBox  {
    WindowedSender owner;
    int width;
    int height;
    LayoutBox next;
    ChainLink parent;
    int x;
    int y;
    boolean visible;

    abstract QueueItem createLayout();

    /**
     * Starts from the predecessor's position, or from the ruler's offset and tick for the first
     * box. If that fits within the width, the box takes its own width and height; otherwise it
     * stays at startX and moves down by its height.
     */
    final void layout(LayoutBox predecessor) {
        RateController ruler = this.owner.pacer;
        int startX;
        int startY;
        if (predecessor != null) {
            startX = predecessor.x;
            startY = predecessor.y;
        } else {
            startX = ruler.offset;
            startY = ruler.tick;
        }

        if (ruler.scaled(startY) + startX <= this.width) {
            this.x = this.width;
            this.y = this.height;
        } else {
            this.x = startX;
            this.y = startY + this.height;
        }
    }


    /**
     * End position is x plus the ruler-scaled y.
     */
    final int end() {
        RateController ruler = this.owner.pacer;
        int scaled = ruler.scaled(this.y);
        return this.x + scaled;
    }
}
