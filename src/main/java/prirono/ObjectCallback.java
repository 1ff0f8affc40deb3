/*
 * A callback that receives one untyped object argument.
 */
package prirono;

public interface ObjectCallback
{
	public void accept(Object arg);
}
