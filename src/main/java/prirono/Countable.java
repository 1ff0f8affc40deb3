package prirono;

/**
 * A class which keeps track of substructures.
 */
public interface Countable {

    /**
     * Returns the number of substructures this structure contains.
     * @return the number of substructures this structure contains.
     */
    public int count();
}
