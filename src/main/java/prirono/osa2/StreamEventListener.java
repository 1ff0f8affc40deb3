package prirono.osa2;

import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.xml.AbstractXmlNode;

/** Receives the events of a stream through all of its listener interfaces,
 * plus generic events given by type and node.
 * */
public interface StreamEventListener
extends StreamPlayerListener,MultiStreamInfoListener,StreamConfigurationListener,UMetaDataListener, TimeInfoListener
{	boolean onEvent(String type,AbstractXmlNode node);
}
