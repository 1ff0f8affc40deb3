/*
 * Declares an interface that adds nothing to TaskQueue3.
 */
package prirono;

public interface StatusListener2 extends TaskQueue3
{

}
