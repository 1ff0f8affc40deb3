/*
 * Maps one object to another through a single transform method.
 */
package prirono.collections.util;

public interface Transformer2
{
	public Object transform(Object k);
}
