/*
 * Parse error that keeps the Labeled location and the IOException, prefixing its message with
 * 'While parsing: '.
 */
package prirono.util;

import java.io.IOException;

public final class ParseFailure extends LocatedException {
    public final IOException cause2;

    public ParseFailure(Labeled ep, IOException e) {
        super(ep, "While parsing: " + e.getMessage());
        this.cause2 = e;
    }
}
