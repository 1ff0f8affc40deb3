package prirono;

/**
 * Provides the ability to create a connection.
 */
public interface RPacketProtocol extends ChannelFactory {

    /**
     * @return the name of this factory.
     */
    public String getName();
    
    /**
     * @return the connection.
     */
    public Connection createConnection(PacketChannel sink,String id,ConnectionOptions options,short vlan);

}
