package prirono;

public final class PacketConfigurer {

	/**
	 * mtu is copied only for syn packets, because DataPacket.write emits it only then.
	 */
	private void applyTo(final DataPacket packet, final ProtocolConfig config) {
		final Packet settings = this.settings;
		packet.hasData = true;
		packet.fin = settings.isControl;
		packet.syn = settings.isFinal;
		if (packet.syn) {
			packet.mtu = config.maxTcpPacketSize;
		}
		packet.content = settings.data;
		packet.payloadSize = settings.length;
		packet.contentOffset = settings.offset;
	}
	Packet settings;
	long timeout;


	public PacketConfigurer(final Packet settings, final long timeout) {
		this.settings = settings;
		this.timeout = timeout;
	}

	static void configure(final PacketConfigurer configurer, final DataPacket packet, final ProtocolConfig config) {
		configurer.applyTo(packet, config);
	}
}
