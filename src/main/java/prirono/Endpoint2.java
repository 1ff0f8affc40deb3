/*
 * Combines Endpoint and EventTarget into one interface type and adds no members.
 */
package prirono;

public abstract interface Endpoint2 extends Endpoint, EventTarget
{
}
