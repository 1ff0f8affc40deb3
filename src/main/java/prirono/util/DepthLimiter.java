package prirono.util;

/**
 * Names the two children a tree node may fall back to when the node itself is taken, one level
 * down. The labels carry the depth, so fallbacks at different depths never collide.
 */
public final class DepthLimiter {

	private final int depth;

	public DepthLimiter(int depth) {
		this.depth = depth;
	}

	/** The label of the lower child. */
	public String lower() {
		return "lo" + depth;
	}

	/** The label of the upper child. */
	public String upper() {
		return "hi" + depth;
	}

	@Override
	public String toString() {
		return "depth " + depth;
	}
}
