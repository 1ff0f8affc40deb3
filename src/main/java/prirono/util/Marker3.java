/*
 * Declares no methods; implementing it only tags a type.
 */
package prirono.util;

public interface Marker3 { }
