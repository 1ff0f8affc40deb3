/*
 * Empty marker interface; it declares nothing for implementers to provide.
 */
package prirono;

public interface Extension {
}
