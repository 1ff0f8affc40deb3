/*
 * Cursor type that adds nothing to ListIteratorView.
 */
package prirono.collections.util;

public interface ListCursor extends ListIteratorView
{
}
