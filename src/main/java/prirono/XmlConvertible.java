package prirono;

import prirono.util.xml.XmlNode;

/**
 * Adds readiness, closed state and XML export to CompositeListener.
 */
public interface XmlConvertible extends CompositeListener {

	boolean isReady3();

	boolean isClosed2();

	XmlNode toXml();
}
