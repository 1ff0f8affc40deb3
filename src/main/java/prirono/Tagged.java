/*
 * Marker refinement of ByteWritable that adds no methods.
 */
package prirono;

public interface Tagged extends ByteWritable {}
