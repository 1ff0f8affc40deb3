/*
 * A Monitor that prints as the wrapped object's text, a space, then its label.
 */
package prirono;

public class LabeledObject extends Monitor {
    private final Object target;
    private final String label;

    @Override
    public String toString() {
        return this.target.toString() + " " + this.label;
    }

    LabeledObject(Object target, String label) {
        this.target = target;
        this.label = label;
    }
}
