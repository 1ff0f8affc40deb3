/*
 * Splices itself between a queue item and that item's former parent, then returns the item as its
 * layout.
 */
package prirono;

public final class ChainLink extends LayoutBox
{
	final QueueItem owner;

	ChainLink(QueueItem item)
	{
		this.owner = item;
		this.parent = this.owner.parent;
		this.owner.parent = this;
	}

	@Override
	QueueItem createLayout()
	{
		return this.owner;
	}
}
