package prirono;

import prirono.util.LocatedException;
import prirono.util.StringFormat;

/**
 * A set of IPv4 subnets, written as comma separated "a.b.c.d/bits" entries; an entry without
 * "/bits" is a single address. Two host-ports match when one subnet holds both addresses.
 */
public final class IpSubnetSet implements PairComparator {
    private final int[] networks;
    private final int[] masks;

    private IpSubnetSet(int[] networks, int[] masks) {
        this.networks = networks;
        this.masks = masks;
    }

    public static IpSubnetSet parse(String text) throws LocatedException {
        String[] entries = StringFormat.split(text, ',', false);
        int[] networks = new int[entries.length];
        int[] masks = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String entry = entries[i].trim();
            int slash = entry.indexOf('/');
            int bits = 32;
            if (slash >= 0) {
                try {
                    bits = Integer.parseInt(entry.substring(slash + 1).trim());
                } catch (NumberFormatException e) {
                    throw new LocatedException("Bad subnet bits: " + entry);
                }
                if (bits < 0 || bits > 32)
                    throw new LocatedException("Bad subnet bits: " + entry);
                entry = entry.substring(0, slash).trim();
            }
            IpAddress address = new IpAddress(entry);
            masks[i] = IpAddresses.netmask(bits);
            networks[i] = address.toInt() & masks[i];
        }
        return new IpSubnetSet(networks, masks);
    }

    /**
     * True when the address lies in one of the subnets.
     */
    public boolean contains(IpAddress address) {
        return indexOf(address) >= 0;
    }

    private static boolean isV4(IpAddress address) {
        return address != null && address.toInetAddress().getAddress().length == 4;
    }

    private int indexOf(IpAddress address) {
        if (!isV4(address))
            return -1;
        int value = address.toInt();
        for (int i = 0; i < networks.length; i++) {
            if ((value & masks[i]) == networks[i])
                return i;
        }
        return -1;
    }

    @Override
    public boolean compare(HostPort2 key_, HostPort2 key2_) {
        IpAddress a = key_.getAddress();
        IpAddress b = key2_.getAddress();
        if (!isV4(a) || !isV4(b))
            return false;
        int v = a.toInt();
        int w = b.toInt();
        for (int i = 0; i < networks.length; i++) {
            if ((v & masks[i]) == networks[i] && (w & masks[i]) == networks[i])
                return true;
        }
        return false;
    }
}
