/*
 * A Runnable subtype that adds no methods of its own.
 */
package prirono;

public abstract interface ScheduledTask
extends Runnable
{
}
