package prirono;

/**
 * One datagram: the byte array it is read into or sent from, the number of bytes in use and the
 * remote address.
 */
public final class PacketBuffer {
    private byte[] data;
    private int length;
    private HostPort2 address;

    public PacketBuffer(byte[] data) {
        setData(data);
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * The length covers the whole new array until setLength narrows it.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.length = data == null ? 0 : data.length;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public HostPort2 getAddress() {
        return this.address;
    }

    public void setAddress(HostPort2 address) {
        this.address = address;
    }
}
