/*
 * Declares an empty public class whose only member is a no-argument constructor.
 */
package prirono;

public class Marker4 {

    public Marker4() {
    }
}
