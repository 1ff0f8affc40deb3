/*
 * Defers a bulk unbind: the constructor keeps the binding and the index array by reference, and
 * run later passes that same array to unbindAll.
 */
package prirono;

public class ArrayDispatchTask implements Runnable {
  private final PrefixBinding target;
  private final int[] indices;
    
  ArrayDispatchTask(final PrefixBinding prefixBinding, final int[] keys) {
    target  = prefixBinding;
    indices = keys;
  }
  
  @Override
  public void run() {
    target.unbindAll(indices);
  }
}
