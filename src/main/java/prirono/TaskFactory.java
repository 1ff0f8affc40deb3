/*
 * One method builds a ProxyTask2 from a Program, name and Runnable.
 */
package prirono;

public interface TaskFactory {

  ProxyTask2 create(Program stream, String name, Runnable host);

}
