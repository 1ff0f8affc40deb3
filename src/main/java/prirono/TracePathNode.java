/*
 * An Outcome that carries a label and a second value next to its own value. appendDescription
 * renders ".." followed by the label and value2. wrap builds a new node with the same label and
 * value2 around another value. toString goes through transform, which renders "[..]" and the
 * unwrapped value instead.
 */
package prirono;

import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.Transformer2;

public final class TracePathNode extends Outcome implements ResultSource, Transformer2 {
    final String label;
    final Object value2;

    @Override
    public void appendDescription(final TextAppender appender) {
        appender.appendOrNull("..");
        if (this.label != null) {
            appender.appendOrNull(this.label);
        }
        // A Class prints its name. A value2 that is the very object held as value prints "(just
        // stop)", which also covers both being null. Only a null value2 with a non-null value
        // prints "(null)".
        if (this.value2 instanceof Class) {
            appender.appendOrNull(((Class)this.value2).getName());
        }
        else if (this.value2 == this.value) {
            appender.appendOrNull("(just stop)");
        }
        else if (this.value2 == null) {
            appender.appendOrNull("(null)");
        }
        else {
            appender.appendObject(this.value2);
        }
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public Outcome wrap(final Object o) {
        return new TracePathNode(this.label, this.value2, o);
    }

    @Override
    public TextAppender transform(final TextAppender appender) {
        // Appends "[..]" and then the unwrapped value; the result comes from the last append.
        return appender.appendOrNull("[..]").appendObject(this.unwrap());
    }

    @Override
    public String toString() {
        final TextBuffer buffer = new TextBuffer();
        this.transform(buffer);
        return buffer.toString();
    }

    TracePathNode(final String label, final Object value2, final Object o) {
        // The outcome is built with null as its second argument.
        super(o, null);
        this.label = label;
        this.value2 = value2;
    }
}
