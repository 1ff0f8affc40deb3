package prirono;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import prirono.util.RingBuffer;

public class BufferStreamTest {

    @Test
    public void bytesWrittenBeforeATransferredBufferAreReadFirst() {
        // An open stream underneath, which the written bytes never reach.
        ChannelHandler open = (ChannelHandler) Proxy.newProxyInstance(ChannelHandler.class.getClassLoader(),
            new Class<?>[] {ChannelHandler.class}, (proxy, method, args) -> method.getName().equals("isInProgress") ? Boolean.TRUE : null);
        BufferStream stream = new BufferStream(open);
        stream.write(new RingBuffer("ab".getBytes()), true, null);
        stream.writeFully(new RingBuffer("cd".getBytes()));
        RingBuffer read = new RingBuffer();
        stream.readLimited(read, 10);
        assertEquals("abcd", new String(read.toByteArray()));
    }
}
