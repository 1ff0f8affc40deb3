package prirono;

public interface CongestionControlFactory
{
    /**
     * Opens a packet sink from the options and protocol config, taking time from clock.
     */
    PacketSink connect(ConnectionOptions options, ProtocolConfig protocolConfig,
        TimeSource clock);
}
