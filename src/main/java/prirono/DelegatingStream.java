/*
 * Forwards most ChannelHandler calls to a wrapped inner handler, so subclasses override only the
 * calls they change. The read overloads route through the overridable readInto and readLimited
 * hooks. accept is not forwarded: it logs and closes the inner handler. isReady2 always reports
 * false.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.RingBuffer;

public abstract class DelegatingStream extends DelegatingTarget implements
        ChannelHandler {

    public final ChannelHandler inner;

    protected DelegatingStream(ChannelHandler inner_) {
        inner = inner_;
        // Runs inside the superclass constructor, so bindHandler receives this wrapper before any
        // subclass fields are initialised.
        if(inner_ instanceof ResultHandler) {
            ((ResultHandler)inner_).bindHandler(this);
        }
    }


    @Override
    public final ContainerNode getLocal() {
        return inner.getLocal();
    }


    @Override
    protected TaskQueue3 delegate2() {
        return getInner();
    }

  

    @Override
    public final int available() {
        return inner.available();
    }


    public abstract String toString();
    
    
    /**
     * Refuses whatever is offered: closes the inner handler and returns false regardless of the
     * key, buffer or connector passed.
     */
    public boolean accept(Program key_, RingBuffer ring_, Connector4 sock_) {
        Log2.log((Object) ("{%]RCl" + this + "{%]dzd" + key_), 5, "{%]ZSx");
        inner.close();
        return false;
    }

    public int readLimited(RingBuffer into_, int limit_) {
        return inner.readLimited(into_, limit_);
    }

    public boolean isReady2() {
        return false;

    }

    public void clearReadHandler(Stoppable handler_) {
        inner.clearReadHandler(handler_);
    }

    /**
     * Goes through readInto with Integer.MAX_VALUE as the limit, so a subclass overriding readInto
     * also changes this read.
     */
    public final int read(ByteReader into_) {
        return readInto(into_, Integer.MAX_VALUE);
    }

    public int readInto(ByteReader reader, int limit_) {
        return inner.readInto(reader, limit_);
    }

    public int write(byte[] src_, int offset_, int length_) {
        return inner.write(src_, offset_, length_);
    }

    public void clearWriteHandler(Reloadable handler_) {
        inner.clearWriteHandler(handler_);

    }

    public Object getOption(int id_, Object def_) {
        return inner.getOption(id_, def_);
    }

    public Object setOption(int id_, Object value_) {
        return inner.setOption(id_, value_);
    }

    public final ContainerNode getRemote() {
        return inner.getRemote();
    }

    /**
     * Caps a single read at 100000 through readLimited, so overriding readLimited covers this path
     * too.
     */
    public final int read(RingBuffer into_) {
        return readLimited(into_, 100000);
    }

    public void setReadHandler(Stoppable handler_) {
        inner.setReadHandler(handler_);

    }

    public void setWriteHandler(Reloadable handler_) {
        inner.setWriteHandler(handler_);

    }


    protected final ChannelHandler getInner() {
        return inner;
    }

    public boolean isReadInterested() {
        return inner.isReadInterested();
    }

    public void flush() {
        inner.flush();
    }

}
