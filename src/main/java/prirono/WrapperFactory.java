package prirono;

/**
 * Wraps container nodes in a {@code StreamNode}; other nodes are returned unchanged.
 */
public class WrapperFactory implements NodeMapper {

	@Override
	public AddressSet map(ConfigNode node) {
		return (node instanceof ContainerNode) ? new StreamNode(
			(ContainerNode)node) : node;
	}

	/**
	 * Package-private, so instances are only made inside this package.
	 */
	WrapperFactory() {}

}
