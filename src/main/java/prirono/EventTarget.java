package prirono;

/**
 * Joins StateReader and StatusListener3 into one type used as a delegation target.
 */
public interface EventTarget extends StateReader, StatusListener3 {

}
