/*
 * Declares no members; implementing it only adds the type itself.
 */
package prirono;

public interface EmptyMarker {

}
