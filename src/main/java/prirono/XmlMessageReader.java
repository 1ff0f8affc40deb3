package prirono;

import prirono.util.EndOfInputException;
import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

/**
 * Reads one string per message, parses it as XML and passes each node to the sink.
 */
public class XmlMessageReader implements Stoppable {

    @Override
    public void onReadable() {
        if (owner.stream.read(owner.readBuffer) != -1) {
            while (!owner.readBuffer.isEmpty()) {
                String rawString_;
                try {
                    rawString_ = owner.readBuffer.readString();
                } catch (EndOfInputException e11) {
                    // An incomplete string waits for more input. Past 1 MiB buffered, the stream
                    // is failed with 40029.
                    if (owner.readBuffer.length() > 1048576) {
                        Log2.log((Object) ("{%]o3h" + owner.readBuffer.length()), 10, owner.name);
                        owner.checkIndex(40029);
                    }
                    return;
                }
                XmlNode c9Xml_;
                try {
                    c9Xml_ = XmlParser.parseString(rawString_);
                } catch (LocatedException locatedException_) {
                    Log2.log((Object) ("{%]nVO" + rawString_ + "{%]YFX" + locatedException_), 15, owner.name);
                    // A message that will not parse fails the stream and stops reading.
                    owner.checkIndex(40029);
                    return;
                }

                // When acceptNode returns true, the raw text is also logged. The node is delivered
                // either way.
                if((owner.acceptNode(rawString_, c9Xml_))) Log2.log((Object) ("{%]fVr\n" + rawString_), 15, owner.name);
                owner.getSink().accept(c9Xml_);
            }
            return;
        }
        Log2.log((Object) "{%]VU/", 15, owner.name);
        // Reached only at end of stream.
        owner.checkIndex(40103);

    }


    XmlMessageReader(XmlNodeProcessor xmlMessageStream_) {
        owner = xmlMessageStream_;
    }

    final XmlNodeProcessor owner;

}
