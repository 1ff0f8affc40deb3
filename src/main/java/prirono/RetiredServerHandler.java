/*
 * Handles the XML reply of a ConfigFetcher request. A failure is logged and resets the fetcher
 * owner's nextUpdate to 0; a missing document counts as such a failure and returns 40104.
 * Otherwise the document is always delivered and 40001 returned, with nextUpdate also reset when
 * retiredServer is true.
 */
package prirono;

import prirono.util.XmlValues;
import prirono.util.xml.XmlNode;

public class RetiredServerHandler extends XmlHttpReply {
    final ConfigFetcher owner;

    RetiredServerHandler(ConfigFetcher fetcher, ConnectionContext context, String name, AddressSet entry, HttpRequestHeader header) {
        super(context, name, entry, header);
        this.owner = fetcher;
    }

    @Override
    protected void fail(SizedCache problem, String message) {
        Log2.log((Object) ("{%]NgI" + problem.describe() + "{%]fB7" + message), 12, this.name);
        ConfigFetcher.ownerOf(this.owner).nextUpdate = 0L;
    }

    @Override
    protected int processDocument(SizedCache problem, XmlNode node) {
        if (node == null) {
            fail(problem, "{%]wF0");
            return 40104;
        }
        if (XmlValues.getBooleanDefault(node, "retiredServer", false)) {
            ConfigFetcher.ownerOf(this.owner).nextUpdate = 0L;
        }
        ConfigFetcher.deliverConfig(this.owner, node);
        return 40001;
    }
}
