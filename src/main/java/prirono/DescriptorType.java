package prirono;

import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlAttributed;

public class DescriptorType extends NodeAttribute {

    @Override
    public Object parse(XmlAttributed a1) throws LocatedException {
        return XmlValues.getDescriptor(a1, name);
    }

    DescriptorType(String name, int dflt) {
        super(name, dflt);
    }

    @Override
    public boolean appliesTo(ConfigNode o) {
        return o instanceof HttpEndpoint || o instanceof TcpEndpoint ||
                o instanceof PrefixStream || o instanceof OctoStreamProtocol;
    }

    @Override
    public boolean isValid(Object o) {
        return o instanceof PairComparator;
    }

}
