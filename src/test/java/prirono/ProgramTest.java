package prirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ProgramTest {

    @Test
    public void runsTasksAndTimersOnItsWorkerAndRefusesWorkOnceStopped() throws Exception {
        Program program = Program.create(ConfigFactory.get(), "test", 2);
        program.start(null);

        final Thread[] ranOn = new Thread[2];
        final CountDownLatch ran = new CountDownLatch(2);
        assertTrue(program.submit(() -> { ranOn[0] = Thread.currentThread(); ran.countDown(); }));
        final long before = System.currentTimeMillis();
        final long[] firedAfter = {0};
        program.submit(() -> program.schedule(300, () -> {
            firedAfter[0] = System.currentTimeMillis() - before;
            ranOn[1] = Thread.currentThread();
            ran.countDown();
        }));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals(ranOn[0], ranOn[1]);
        assertFalse(Thread.currentThread() == ranOn[0]);
        assertTrue("timer fired after " + firedAfter[0] + " ms", firedAfter[0] >= 250);

        program.shutdown();
        long end = System.currentTimeMillis() + 5000;
        while (program.submit(() -> { }) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(program.submit(() -> { }));
    }
}
