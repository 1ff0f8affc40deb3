package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.util.LocatedException;
import prirono.util.xml.AbstractXmlNode;

/** Network address translation configuration, mapping global addresses
 * to local ones.
 */
public final class NatConfig
{
    /** The global/local address pairs. If this field is null, no translation 
     * is to be performed */
    private final ObjectHashMap routes;

    
    /** 
     * Resolves name according to the map */
    public IpAddress resolve(IpAddress  key)
    {
        IpAddress temp2=key;
        // With routes null, every key is returned unchanged.
        if (routes!=null)
        {
            IpAddress temp = (IpAddress)routes.transform(key);
            if (temp!=null)
            {
                temp2=temp;
            }
        }
        
        return temp2;
    }

    /** Resolves name according to the map */
    public HostPort2  resolve(HostPort2  name)
    {
        HostPort2  name2=name;
        if (routes!=null)
        {
            // An exact host and port match wins; otherwise a match on the address alone keeps the
            // original port.
            HostPort2  temp = (HostPort2)routes.transform(name);
            if (temp!=null)
            {
                name2=temp;
            }
            else
            {
                // Example: if only the address of A is mapped to B, then A with port 80 resolves
                // to B with port 80.
                IpAddress address2 = (IpAddress)routes.transform(name.getAddress());
                if (address2!=null)
                {
                    name2 = new HostPort2(address2,name.getPort());
                }
            }
        }
        return name2;
    }

    //construction and destruction

    /** Constructs a netconfig from an xml node. Each entry element of the
     * natconfig child maps its global attribute to its local attribute.
    */
    public NatConfig(AbstractXmlNode xml)
        throws LocatedException
    {
        // Without a natconfig child, routes stays null and nothing is translated.
        AbstractXmlNode natconfig = xml.findChild("natconfig",(AbstractXmlNode)null);

        if (natconfig==null) 
        {
            routes = null;
            return;
        }

        routes = new ObjectHashMap();

        for (CollectionCursor c = natconfig.getChildList().iterator();c.hasNext();)
        {
            AbstractXmlNode n = (AbstractXmlNode)c.next();
            // Each child is checked to be named entry before its attributes are read.
            n.checkName("entry");

            try
            {
            	Object global = parseEndpoint(n.requireAttribute("global"));
                
                Object local  = parseEndpoint(n.requireAttribute("local"));

                // Keys and values are either HostPort2 or IpAddress, depending on what
                // parseEndpoint accepted.
                routes.put(global,local);
            }
            catch (LocatedException e)
            {
                // The failing entry node is added to the error, so the message points at that
                // element.
                e.withPrefix(n);
                throw e;
            }
        }
    }
    
    /**
     * Constructs a netconfig, which does not translate addresses.
     */
    public NatConfig()
    {
    	routes = null;
    }
    
    private Object parseEndpoint(String result) 
    	throws LocatedException
    {
    	Object result2;
    	// Host and port is tried first; only when that parse throws is the text read as a plain IP
    	// address, whose failure propagates.
    	try
    	{
    		//If it is a host, it will have a port
    		result2 = new HostPort2(result);
    	}
        catch (LocatedException e)
        {
            //It is an IP address not a host name
            result2=new IpAddress(result);
        }
        
        return result2;
    }
}
