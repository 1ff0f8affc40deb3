package prirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DelayedTaskTest {

    @Test
    public void schedulingAgainOrAfterACancelRunsTheTaskOnce() throws Exception {
        Program program = Program.create(ConfigFactory.get(), "test", 2);
        program.start(null);
        final Semaphore runs = new Semaphore(0);
        final DelayedTask[] task = new DelayedTask[1];
        // A running owner, on the program's thread as every owner is.
        program.submit(() -> {
            task[0] = new DelayedTask(new TaskScheduler2(program) { }, 100) {
                @Override
                protected void execute() {
                    runs.release();
                }
            };
            task[0].schedule();
            task[0].schedule();
        });
        assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
        program.submit(() -> { task[0].schedule(); task[0].cancel(); task[0].schedule(); });
        assertTrue(runs.tryAcquire(5, TimeUnit.SECONDS));
        Thread.sleep(300);
        assertEquals(0, runs.availablePermits());
        program.shutdown();
    }
}
