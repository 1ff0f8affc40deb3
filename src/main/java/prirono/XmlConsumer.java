package prirono;

import prirono.util.xml.XmlNode;

/**
 * Callback receiving an XML node.
 */
public interface XmlConsumer {
	/**
	 * Called with each XML node handed over.
	 */
	public void accept(XmlNode node);
}
