/*
 * A task whose run() may throw any Throwable, checked ones included.
 */
package prirono;

public interface ThrowingTask {
    void run() throws Throwable;
}
