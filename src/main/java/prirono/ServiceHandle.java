/*
 * Marker interface: a Handle subtype that adds no members.
 */
package prirono;

public interface ServiceHandle extends Handle
{
}
