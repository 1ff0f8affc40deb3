/*
 * Adds no members; it only extends StatusListener3 under another name.
 */
package prirono;

public interface ProtocolListener2 extends StatusListener3
{
}
