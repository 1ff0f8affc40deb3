package prirono;

import prirono.collections.util.MapCollection;

/**
 * Factory of XML sources from a name and a parameter map; DEFAULT_LEVEL is 6.
 */
public interface ResolverFactory {
    XmlSource create(final String string, final MapCollection map);
    
    Object DEFAULT_LEVEL = 6;
}
