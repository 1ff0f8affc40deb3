package prirono;

/**
 * Removes node attributes whose flags do not match the configured masks.
 */
public final class FlagFilter extends Transformer2 {

	/**
	 * @param required flags that must all be set
	 * @param any flags of which at least one must be set
	 * @param allowed the only flags that may be set
	 */
	public FlagFilter(boolean asParent, int required, int any, int allowed) {
		super(asParent);
		requiredMask = required;
		anyMask = any;
		allowedMask = allowed;
		// required and any must be subsets of allowed. For example, required 1, any 6 and
		// allowed 7 pass.
		Preconditions.checkArgument((required | any | allowed) == allowed);
	}

	@Override
	protected void collect(prirono.collections.util.MapTable table, ConfigNode limited) {
		// Only the last collection of the table is filtered.
		prirono.collections.util.BidirectionalView entries = table.last();
		while (entries.hasNext()) {
			NodeAttribute candidate = (NodeAttribute)entries.next();
			// An anyMask of 0 removes every attribute, because flags & 0 is always 0.
			if ((candidate.flags & requiredMask) != requiredMask
				|| (candidate.flags & anyMask) == 0
				|| (candidate.flags | allowedMask) != allowedMask) {
				entries.remove();
			}
		}
	}

	private final int requiredMask;
	private final int anyMask;
	private final int allowedMask;
}
