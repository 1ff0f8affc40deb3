package prirono;

import prirono.util.ArrayUtils;
import prirono.util.ByteReader;
import prirono.util.LocatedException;
import prirono.util.MathUtil;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;
import prirono.util.TextBuffer;

/**
 * Transport packet with flags, ping/pong counters, sequence and ack numbers, and an optional
 * payload slice.
 */
public final class DataPacket extends BaseLocation {
	long request;
	public long ack;
	long max;
	long maxAcp;
	long sendSeq;
	byte pong;
	byte ping;
	byte rttSample;
	byte rcvExtra;
	short mtu;
	boolean syn;
	boolean fin;
	boolean rst;
	boolean hasData;
	boolean hasRequest;
	boolean retransmit;
	int contentOffset;
	int payloadSize;
	byte[] content;

	public DataPacket() {
		// -1 means "no RTT sample"; describe skips it.
		this.rttSample = -1;
	}

	public static void write(final short version, final DataPacket packet, final RingBuffer buf) {
		byte obfuscation_key = 0;
		final long start = buf.getEndOffset();
		// Version 3 and later reserve two leading bytes for a checksum written last, over
		// everything after it.
		if (version >= 3) {
			buf.writeShort(0);
			if (packet.retransmit || packet.hasRequest) {
				// Only retransmits and request-carrying packets get a random XOR key; a draw of 0
				// means no key byte and no flag 64.
				obfuscation_key = (byte) MathUtil.randomBelow(256);
			}
		}
		byte flags = 0;
		if (packet.hasData) {
			flags |= 1;
		}
		if (packet.retransmit) {
			flags |= 2;
		}
		if (packet.syn) {
			flags |= 4;
		}
		if (packet.fin) {
			flags |= 8;
		}
		if (packet.rst) {
			flags |= 16;
		}
		if (packet.hasRequest) {
			flags |= 32;
		}
		if (obfuscation_key != 0) {
			flags |= 64;
		}
		buf.writeByte(flags);
		if (obfuscation_key != 0) {
			buf.writeByte(obfuscation_key);
		}
		buf.writeByte(packet.pong);
		buf.writeByte(packet.rttSample);
		buf.writeByte(packet.rcvExtra);
		buf.writeByte(packet.ping);
		buf.writeLong(packet.sendSeq);
		buf.writeLong(packet.ack);
		buf.writeLong(packet.maxAcp);
		buf.writeLong(packet.max);
		if (packet.hasRequest) {
			buf.writeLong(packet.request);
		}
		// The MTU field exists only from version 4, and only on syn packets; read mirrors this
		// condition.
		if (version >= 4 && packet.syn) {
			buf.writeShort(packet.mtu);
		}
		if (packet.content != null) {
			buf.writeBytes(packet.content, packet.contentOffset, packet.payloadSize);
		}
		// The header is at most 50 bytes (2+1+1+4+32+8+2), so anything beyond payloadSize+50 means
		// a field mismatch.
		final int total_len = (int) (buf.getEndOffset() - start);
		if (total_len > packet.payloadSize + 50) {
			Preconditions.checkArgumentMessage(
					false,
					"{%]OfD" + total_len + "{%]m0t" + packet.payloadSize);
		}
		// Skips the checksum, flags and key byte (4 bytes); the XOR must come first so the
		// checksum covers the altered bytes.
		if (obfuscation_key != 0) {
			buf.xorAt(4L + start, total_len - 4, obfuscation_key);
		}
		if (version >= 3) {
			buf.putShortAt(start, buf.hashAt(2L + start, total_len - 2));
		}
	}

	public static DataPacket read(
			final short version,
			ByteReader buf,
			final HostPort2 primary,
			final HostPort2 secondary) throws LocatedException {
		final DataPacket p = new DataPacket();
		p.primary = primary;
		p.secondary = secondary;
		if (version >= 3) {
			final short checksum = buf.readShort();
			final short computed = (short) buf.hashCode();
			if (checksum != computed) {
				throw new LocatedException(
						"Packet had checksum " + checksum + " but claims it has checksum " + computed);
			}
		}
		final byte flags = buf.readByte();
		if ((flags & 1) != 0) {
			p.hasData = true;
		}
		if ((flags & 2) != 0) {
			p.retransmit = true;
		}
		if ((flags & 4) != 0) {
			p.syn = true;
		}
		if ((flags & 8) != 0) {
			p.fin = true;
		}
		if ((flags & 16) != 0) {
			p.rst = true;
		}
		if ((flags & 32) != 0) {
			p.hasRequest = true;
		}
		// The key byte is read unaltered, and the rest is un-XORed into a fresh buffer before
		// parsing continues.
		if ((flags & 64) != 0) {
			final byte obfuscation_key = buf.readByte();
			final byte[] bytes = buf.toByteArray();
			ArrayUtils.xorBytes(bytes, obfuscation_key);
			buf = new RingBuffer(bytes);
		}
		p.pong = buf.readByte();
		p.rttSample = buf.readByte();
		p.rcvExtra = buf.readByte();
		p.ping = buf.readByte();
		p.sendSeq = buf.readLong();
		p.ack = buf.readLong();
		p.maxAcp = buf.readLong();
		p.max = buf.readLong();
		if (p.hasRequest) {
			p.request = buf.readLong();
		}
		if (version >= 4 && p.syn) {
			p.mtu = buf.readShort();
		}
		// Whatever remains after the header fields is the payload.
		p.payloadSize = buf.length();
		p.contentOffset = 0;
		p.content = buf.toByteArray();
		return p;
	}

	public String describe(final boolean printContent) {
		final TextBuffer result = new TextBuffer();
		if (this.primary != null && this.secondary != null) {
			result.appendString(this.primary + "->" + this.secondary);
			result.appendString(" ");
		}
		if (this.hasData) {
			if (this.retransmit) {
				result.appendString("snd_retrans_data:" + this.sendSeq + " ");
			} else {
				result.appendString("snd_new_data:" + this.sendSeq + " ");
			}
		} else {
			result.appendString("snd_no_data:" + this.sendSeq + " ");
		}
		result.appendString("snd_pong:" + MathUtil.unsignedByte(this.pong) + " ");
		if (this.rttSample != -1) {
			// The sample counts units of 50 ms, read unsigned: 3 prints 150ms.
			result.appendString("snd_rtt_sample:" + MathUtil.unsignedByte(this.rttSample) * 50 + "ms ");
		}
		if (this.syn) {
			result.appendString("snd_syn ");
		}
		if (this.fin) {
			result.appendString("snd_fin ");
		}
		if (this.rst) {
			result.appendString("snd_rst ");
		}
		result.appendString("rcv_extra_counter:" + MathUtil.unsignedByte(this.rcvExtra) + " ");
		if (this.hasRequest) {
			result.appendString("rcv_request:" + this.request + " ");
		}
		result.appendString("rcv_ping:" + MathUtil.unsignedByte(this.ping) + " ");
		result.appendString("rcv_ack:" + this.ack + " ");
		result.appendString("rcv_max:" + this.max + " ");
		result.appendString("rcv_max_acp:" + this.maxAcp + " ");
		if (this.mtu != 0) {
			result.appendString("max_mtu:" + this.mtu);
		}
		if (printContent) {
			result.appendString(" content:" + StringFormat.hexArrayToString(this.content, this.contentOffset, this.payloadSize));
		} else {
			result.appendString(" payloadsize:" + this.payloadSize);
		}
		return "" + result;
	}

	public boolean isValid() {
		return this.syn;
	}

	/**
	 * A reset is never answered with another reset; rst input returns null.
	 */
	public static DataPacket resetPacket(final DataPacket packet) {
		if (packet.rst) {
			return null;
		}
		final DataPacket result = new DataPacket();
		result.rst = true;
		return result;
	}
}
