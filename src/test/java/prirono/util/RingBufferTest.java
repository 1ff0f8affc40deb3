package prirono.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RingBufferTest {

    @Test
    public void anIntPutAtTheEndGrowsTheArrayWhenFewerThanFourBytesAreFree() throws Exception {
        RingBuffer buffer = new RingBuffer(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 0, 0}, 0, 13);
        buffer.putIntAt(13, 0x0e0f1011);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}, buffer.toByteArray());
    }
}
