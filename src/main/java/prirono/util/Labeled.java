/*
 * Exposes a text source and a second label string.
 */
package prirono.util;

public interface Labeled {
    TextSource getSource();

    String getLabel2();
    
}
