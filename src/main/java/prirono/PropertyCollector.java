package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;
import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;

/**
 * Adds properties from settings to config nodes that have no LOCATION yet, parsing each property
 * at most once.
 */
public final class PropertyCollector extends Transformer2 {
	private static final NodeAttribute[] PROPERTY_TYPES = NodeAttribute.values();
	private final AbstractXmlNode settings;
	private Object[] values;
	private int[] mask;
	private ConfigNode currentNode;
	private LocatedException error;

	PropertyCollector(final AbstractXmlNode settings) {
		super(true);

		this.settings = settings;
		this.mask = new int[PROPERTY_TYPES.length];
		// mask[i] holds the flags of each property named as an attribute of settings, and 0
		// otherwise.
		for (int i = 0; i < PROPERTY_TYPES.length; i++) {
			if (settings.hasAttribute(PROPERTY_TYPES[i].name)) {
				this.mask[i] = PROPERTY_TYPES[i].flags;
			}
		}
	}

	public MapCollection reconcile(final ConfigNode node) {
		// Nodes that already carry a LOCATION, and every node after a failure, keep their
		// attributes unchanged.
		if (hasOwnValue(node) || this.error != null) {
			return node.attributes;
		}
		ObjectHashMap result = new ObjectHashMap(node.attributes);
		result.put(NodeAttribute.LOCATION, this.settings);
		// Bit 8 always applies, bit 16 only to the node being resolved, and bit 32 as defaultMask
		// decides.
		int mask = defaultMask(node) | 8;
		if (node == this.currentNode) {
			mask |= 16;
		}
		try {
			for (int i = 0; i < PROPERTY_TYPES.length; i++) {
				if ((this.mask[i] & mask) != 0) {
					if (!PROPERTY_TYPES[i].appliesTo(node)) {
						// Flag 0x80 turns an inapplicable property into an error instead of a
						// silent skip.
						if ((PROPERTY_TYPES[i].flags & 0x80) != 0) {
							throw new LocatedException(
									this.settings,
									PROPERTY_TYPES[i].name,
									"This property does not apply to " + node);
						}
						continue;
					}
					if (this.values == null) {
						this.values = new Object[PROPERTY_TYPES.length];
					}
					if (this.values[i] == null) {
						this.values[i] = PROPERTY_TYPES[i].parse(this.settings);
					}
					result.put(PROPERTY_TYPES[i], this.values[i]);
				}
			}
		} catch (LocatedException exception) {
			this.error = exception;
			return node.attributes;
		}
		return result;
	}

	/**
	 * A root node is judged by its first child; a root without children gets 32.
	 */
	private static int defaultMask(final ConfigNode node) {
		ConfigNode start = node.getParent();
		if (start == null) {
			final ConfigNode[] children = node.getChildren();
			if (children == null || children.length == 0) {
				return 32;
			}
			start = children[0];
		}
		return hasOwnValue(start) ? 0 : 32;
	}

	protected void collect(final MapTable map, final ConfigNode current) {
		throw new RuntimeException();
	}

	ConfigNode resolve(final ConfigNode node) throws LocatedException {
		this.currentNode = node;
		final ConfigNode value = node.resolve(this);
		this.currentNode = null;
		if (this.error != null) {
			final LocatedException e = error;
			this.error = null;
			throw e;
		}
		return value;
	}

	private static boolean hasOwnValue(final ConfigNode node) {
		return node.getAttribute(NodeAttribute.LOCATION) != null;
	}
}
