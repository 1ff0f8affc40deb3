package prirono;

import prirono.util.DynamicByteBuffer;

public final class PacketHeader
{
	public final int version;
	public final int size;
	public final byte encoding;
	public final byte packing;
	public final int hash;

	/**
	 * Returns the bytes written as the sum of the put calls' results; the hash is written only for
	 * version 11 or later.
	 */
	public int writeFields(DynamicByteBuffer buf, int offset)
	{
		int fieldOffset = 0;
		fieldOffset += buf.putInt(offset + fieldOffset, this.version);
		fieldOffset += buf.putInt(offset + fieldOffset, this.size);
		fieldOffset += buf.setByte(offset + fieldOffset, this.encoding);
		fieldOffset += buf.setByte(offset + fieldOffset, this.packing);
		if (this.version >= 11)
		{
			fieldOffset += buf.putInt(offset + fieldOffset, this.hash);
		}
		return fieldOffset;
	}

	public PacketHeader(int size, byte encoding, byte packing, int hash)
	{
		// Every header built here is version 13, so writeFields always includes the hash.
		this.version = 13;
		this.size = size;
		this.encoding = encoding;
		this.packing = packing;
		this.hash = hash;
	}

	public static void writeHeaderAt(DynamicByteBuffer buf, int baseOffset, int totalSize, byte encoding, byte packing)
	{
		// The hash covers only the bytes after the 14-byte header, so totalSize includes the
		// header; e.g. a totalSize of 114 hashes 100 bytes starting at baseOffset + 14.
		int headerLen = 14;
		int relativeOffset = baseOffset + headerLen;
		int dataLen = totalSize - headerLen;
		int checksum = buf.hashRange(relativeOffset, dataLen);
		new PacketHeader(totalSize, encoding, packing, checksum).writeFields(buf, baseOffset);
	}

	@Override
	public String toString()
	{
		return "Header:ver=" + this.version + ",size=" + this.size + ",enc=" + this.encoding + ",pack=" + this.packing + ",hash=" + this.hash;
	}
}
