/*
 * Connection processor kept by a ConnectTask; for every node its base class asks about, it logs
 * the path with the node's XML.
 */
package prirono.osa2;

import prirono.ChannelHandler;
import prirono.Log2;
import prirono.Program;
import prirono.XmlNodeProcessor;
import prirono.util.ByteSequence;
import prirono.util.xml.XmlNode;

public class LoggingConnection extends XmlNodeProcessor {
	final ConnectTask owner;
	/**
	 * Always answers true after logging, so every node that reaches this check is flagged.
	 */
	@Override
	public boolean shouldWarn(String path,XmlNode node) {
		Log2.log((Object)(path+"{%]Zce"+node.toXml()), 15, "{%]aPG");
		return true;
	}
	LoggingConnection(ConnectTask owner,
	                  Program program,
	                  ByteSequence prefixdata,
	                  ChannelHandler channel,
	                  String label) {
		super(program,prefixdata,channel,label);
		this.owner=owner;
	}
}
