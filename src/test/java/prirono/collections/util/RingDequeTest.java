package prirono.collections.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RingDequeTest {

    @Test
    public void addAllFromAnyCollectionAppendsAfterWhatTheDequeHolds() {
        RingDeque deque = new RingDeque(4);
        deque.add("a");
        ObjectSet set = new ObjectSet();
        set.add("b");
        deque.addAllFrom(set);
        assertArrayEquals(new Object[] {"a", "b"}, deque.toArray());
    }
}
