package prirono.collections.util;

/**
 * Forward cursor over a collection. size reports the whole collection, not the elements still to
 * come.
 */
public interface CollectionCursor
{

    /**
     * Returns <tt>true</tt> if there are more elements.
     *
     * @return <tt>true</tt> if there are more elements
     */
    boolean hasNext();

    /**
     * Returns the next element in the collection.
     *
     * @return the next element
     */
    Object next();

    /**
     * Returns the current element in the collection.
     *
     * @return the current element
     */

    Object current();

    /**
     * Returns the size of the collection being iterated.
     */
    int size();

}
