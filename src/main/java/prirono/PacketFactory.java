/*
 * Names a factory and creates a stream buffer from a channel, a factory name, connection options
 * and a short id.
 */
package prirono;

public interface PacketFactory extends ChannelFactory {

    public String getName();

    StreamBuffer create(PacketChannel s_from,
                                 String _factoryName,
                                 ConnectionOptions peer,
                                 short assignedId);

}
