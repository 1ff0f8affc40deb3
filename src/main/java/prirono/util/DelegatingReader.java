/*
 * Starts from another BOM-detecting reader's state, and stores each decoder chosen later into the
 * target scanner's reader field.
 */
package prirono.util;

public class DelegatingReader extends BomDetectingReader {
    final TextScanner target;

    DelegatingReader(final TextScanner target, final BomDetectingReader decoder) {
        super(decoder);
        this.target = target;
    }

    @Override
    protected void onDelegateSet(CharSource delegate) {
        target.reader = delegate;
    }
}
