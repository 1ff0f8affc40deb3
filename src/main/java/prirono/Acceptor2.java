/*
 * Single callback deciding whether a given KeyedValue is accepted.
 */
package prirono;

public interface Acceptor2 {

    boolean accept(KeyedValue socket);
}
