/*
 * Routes incoming XML to the subclass's handleNode and outgoing XML to the consumer given to
 * setHandler, both only until hasEnded reports true. A LocatedException from handleNode becomes an
 * error node that is fed back through accept.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;

public abstract class AbstractHandler extends TaskScheduler2 implements XmlSource {

    @Override
    public final void accept(final XmlNode xml) {
        if (!hasEnded()) {
            try {
                handleNode(xml);
            } catch (final LocatedException e) {
                reportError(e);
            }
        }
    }

    protected abstract void handleNode(XmlNode payload) throws LocatedException;

    protected final void reportError(final LocatedException h) {
        accept(ErrorFactory.fromThrowable(h).toXmlNode());
    }

    @Override
    public final void setHandler(final XmlConsumer ix) {
        handler = ix;
    }

    public final void sendNode(final XmlNode f) {
        if (!hasEnded()) {
            // setHandler must have run before the first send, because the handler field starts out
            // null.
            handler.accept(f);
        }
    }

    public AbstractHandler(final Program i) {
        super(i);
    }

    private XmlConsumer handler;

}
