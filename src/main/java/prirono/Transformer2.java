/*
 * Base for passes that rebind configuration nodes. Each applyTo method except applyToNode hands
 * the node back to itself with this transformer when enabled, and returns it untouched when
 * disabled. reconcile lets a subclass add attributes to a copy through collect and then decides
 * whether the node's attributes changed. The two shared instances are FlagFilters that differ only
 * in their third argument.
 */
package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.collections.util.MapTable;

public abstract class Transformer2 implements NodeMapper {
	
	public static final Transformer2 limitedFlow = new FlagFilter(true, 0, 5, -1);
	public static final Transformer2 fullFlow = new FlagFilter(true, 0, 3, -1);
	public final boolean enabled;

	public MapCollection reconcile(ConfigNode node) {
		ObjectHashMap attributes = new ObjectHashMap(node.attributes);
		this.collect(attributes, node);
		// A size difference alone counts as a change, even if every value compares equal.
		boolean changed = node.attributes.size() != attributes.size();
		BidirectionalIterator entries = attributes.last();

		while (entries.hasNext()) {
			NodeAttribute attribute = (NodeAttribute) entries.next();
			Object value = entries.currentValue();
			if (!value.equals(node.getAttribute(attribute))) {
				// An attribute that does not apply to the node is logged, marks a change, and is
				// not validated.
				if (!attribute.appliesTo(node)) {
					Log2.log((Object) (String.valueOf(node.getClass()) + "{%]ApD" + attribute), 5, "{%]ZSx");
					changed = true;
					continue;
				}

				// An invalid value is only logged; it still counts as a change below.
				if (!attribute.isValid(value)) {
					Log2.log((Object) (attribute + "{%]+/4" + value), 5, "{%]ZSx");
				}

				changed = true;
			}
		}

		// Returning the original instance when nothing changed lets callers such as
		// SplitStream.bindSource detect "no change" by identity.
		return !changed ? node.attributes : attributes.toMapCollection();
	}

	protected Transformer2(boolean enabled) {
		this.enabled = enabled;
	}

	public final ChannelAddress applyToChannel(ChannelAddress channel) {
		return this.enabled ? channel.rebind(this) : channel;
	}
	
	public final ContainerNode applyToUr(ContainerNode container) {
		return this.enabled ? container.rebind(this) : container;
	}
	
	public final StreamFactory2 applyToPr(StreamFactory2 factory) {
		return this.enabled ? factory.bindSource(this) : factory;
	}
	
	public final AddressSet applyToAddressSet(AddressSet addresses) {
		return this.enabled ? addresses.expand(this) : addresses;
	}
	
	public final HttpEndpoint applyToEndpoint(HttpEndpoint endpoint) {
		return enabled ? endpoint.withTransform(this) : endpoint;
	}
	
	/**
	 * Unlike the other applyTo methods, this one ignores the enabled flag.
	 */
	public final ConfigNode applyToNode(ConfigNode node) {
		return node.resolve(this);
	}
	
	@Override
	public AddressSet map(ConfigNode node) {
		return this.applyToNode(node);
	}
	
	protected abstract void collect(MapTable map, ConfigNode node);
}
