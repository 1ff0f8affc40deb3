/*
 * Supplies a ValueValidator through its single method, getFactory.
 */
package prirono;

public interface Provider {
	
    ValueValidator getFactory();
}
