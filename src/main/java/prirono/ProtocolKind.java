/*
 * A node attribute that applies only to OctoStreamProtocol configuration nodes.
 */
package prirono;

public final class ProtocolKind extends NodeAttribute {

	ProtocolKind(final String name,int index) {
		super(name,index);
	}

	@Override
	public boolean appliesTo(ConfigNode node) {
		return node instanceof OctoStreamProtocol;
	}
}
