package prirono;

import prirono.util.LocatedException;
import prirono.util.BaseEncoder;
import prirono.util.TextPath;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/**
 * The data is fixed at construction: store only logs and unsubscribe does nothing.
 */
public final class InlineResource extends ResourceSlot  {
    private final TimedNode data;


    @Override
    void store(TimedNode node) {
        Log2.log((Object) ("{%]Cy+" + this.name), 138, "{%]Yqg");
    }


    @Override
    void unsubscribe(ConfigLoader disp) {
    }


    /**
     * The name must start with "INLINE."; the rest is decoded text parsed as XML. A parse error is
     * logged and leaves a null node, so bad XML never makes construction fail.
     */
    InlineResource(String name) {
        super(name);
        Preconditions.checkArgument(name.startsWith("INLINE."));
        String body = BaseEncoder.decodeModified(name.substring("INLINE.".length()));
        XmlNode inline = null;

        try {
            inline = XmlParser.parseStringWithSource(new TextPath("Inline data"), body);
        } catch (LocatedException e) {
            Log2.log(e, "{%]oql" + name, 12, "{%]Yqg");
        }

        this.data = new TimedNode(inline, Long.MAX_VALUE, Long.MAX_VALUE);
    }


    @Override
    TimedNode lookup(ConfigLoader disp) {
        return this.data;
    }
}
