/*
 * Read handler that pulls bytes from the owner's channel into its input buffer, splits them at
 * null terminators, parses each string as XML and passes each node to the owner's listener. End of
 * stream, an over-long unterminated message or unparsable XML reports a failure to the owner.
 */
package prirono;

import prirono.util.EndOfInputException;
import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public class XmlMessageReader implements Stoppable {

    @Override
    public void onReadyToRead() {
        if (owner.channel.read(XmlNodeProcessor.getInputBuffer(owner)) != -1) {
            while (!XmlNodeProcessor.getInputBuffer(owner).isEmpty()) {
                String rawString_;
                try {
                    rawString_ = XmlNodeProcessor.getInputBuffer(owner).readNullTerminatedString();
                } catch (EndOfInputException e11) {
                    // An incomplete message stays buffered for the next read; only once more than
                    // 1048576 bytes wait without a terminator does it fail with 40029.
                    if (XmlNodeProcessor.getInputBuffer(owner).length() > 1048576) {
                        Log2.log((Object) ("{%]o3h" + XmlNodeProcessor.getInputBuffer(owner).length()), 10, XmlNodeProcessor.getLogTag(owner));
                        XmlNodeProcessor.reportFailure(owner, 40029);
                    }
                    return;
                }
                XmlNode c9Xml_;
                try {
                    c9Xml_ = XmlParser.parseString(rawString_);
                } catch (LocatedException locatedException_) {
                    Log2.log((Object) ("{%]nVO" + rawString_ + "{%]YFX" + locatedException_), 15, XmlNodeProcessor.getLogTag(owner));
                    // One bad message fails the owner and abandons any strings buffered behind it.
                    XmlNodeProcessor.reportFailure(owner, 40029);
                    return;
                }

                // shouldWarn only decides whether the raw text is logged; the node is delivered
                // either way.
                if((owner.shouldWarn(rawString_, c9Xml_))) Log2.log((Object) ("{%]fVr\n" + rawString_), 15, XmlNodeProcessor.getLogTag(owner));
                XmlNodeProcessor.getListener(owner).accept(c9Xml_);
            }
            return;
        }
        // read returned -1, meaning the stream ended.
        Log2.log((Object) "{%]VU/", 15, XmlNodeProcessor.getLogTag(owner));
        XmlNodeProcessor.reportFailure(owner, 40103);

    }


    XmlMessageReader(XmlNodeProcessor xmlMessageStream_) {
        owner = xmlMessageStream_;
    }

    final XmlNodeProcessor owner;

}
