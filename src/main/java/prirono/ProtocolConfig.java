/*
 * Parses a comma-separated option table into the tuning values a ReliableConnection reads, giving
 * each field a default when its key is absent. Keys match the field names except
 * remoteSendForEachReceived10 and the lowercase maxtcppacketsize.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.util.XmlValues;

public final class ProtocolConfig {


    int maxDelayedAcks;
    int sendMaxForEachRemotePacket;
    CongestionControlFactory congestionControl;
    /**
     * In tenths, so the default of 20 stands for two.
     */
    int remoteSendForEachReceived; // 10ths
    int remoteSendMax; // when sending to remote, how many at most
    int maxRtt;
    int minRtt;
    int ackTimeout;
    int debugMask;
    int dropProbability;
    short maxTcpPacketSize;
    int maxOutstandingSender;
    int maxOutstandingReceiver;


    static ProtocolConfig parse(final String configSpec, final short defaultMaxTcpPacketSize) {
        final ProtocolConfig result = new ProtocolConfig();
        final ObjectHashMap parse = XmlValues.parseTable(configSpec, ',');
        int maxDelayedAcks = XmlValues.getIntFrom(parse, "maxDelayedAcks", 2);
        result.maxDelayedAcks = maxDelayedAcks;
        result.sendMaxForEachRemotePacket = XmlValues.getIntFrom(parse, "sendMaxForEachRemotePacket", 8);
        // The congestion-control factory is chosen from the same table.
        result.congestionControl = FlowControlFactory.create(parse);
        result.remoteSendForEachReceived = XmlValues.getIntFrom(parse, "remoteSendForEachReceived10", 20);
        result.remoteSendMax = XmlValues.getIntFrom(parse, "remoteSendMax", 5);
        result.maxRtt = XmlValues.getIntFrom(parse, "maxRtt", 2000);
        result.minRtt = XmlValues.getIntFrom(parse, "minRtt", 500);
        result.ackTimeout = XmlValues.getIntFrom(parse, "ackTimeout", 200);
        // Integer.MIN_VALUE means unset; ReliableConnection applies the mask only when the value
        // differs from it.
        result.debugMask = XmlValues.getIntFrom(parse, "debugMask", Integer.MIN_VALUE);
        result.dropProbability = XmlValues.getIntFrom(parse, "dropProbability", 0);
        // The cast to short wraps values above 32767; the default comes from the caller.
        result.maxTcpPacketSize = (short) XmlValues.getIntFrom(parse, "maxtcppacketsize", defaultMaxTcpPacketSize);
        result.maxOutstandingSender = XmlValues.getIntFrom(parse, "maxOutstandingSender", 2048);
        result.maxOutstandingReceiver = XmlValues.getIntFrom(parse, "maxOutstandingReceiver", 8192);
        return result;
    }

}
