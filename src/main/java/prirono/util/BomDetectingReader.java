package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * Reads UTF-8, UTF-16 and UTF-32 streams, using
 * byte-order marks and zero bytes to determine the encoding.
 * Defaults to UTF-8.
 */
public class BomDetectingReader extends CharsetReader {
    private CharSource delegate;
    /**
     * 0 means nothing read, 1 means one ASCII byte returned, 3 means UTF-16 of unknown order, 4
     * means UTF-32 of unknown order.
     */
    byte state;

    @Override
    final CharSource setDelegate(CharSource delegate) {
        if (delegate != null) {
            this.delegate = super.setDelegate(delegate);
            onDelegateSet(this.delegate);
        }
        return this.delegate;
    }

    /**
     * May be overridden to perform additional action when the delegate is set.
     * 
     * @param delegate the new delegate.
     */
    protected void onDelegateSet(CharSource delegate) {}

    @Override
    public final boolean canChangeEncoding() {
        return delegate == null || delegate.canChangeEncoding();
    }

    private char readUtf16LeAfterBom() throws LocatedException {
        // Read as UTF-16LE.
        TwoByteCharReader delegate = new TwoByteCharReader(source);
        // A zero unit after FF FE, or after an ASCII byte and a zero, means four-byte units, so
        // UTF-32LE takes over.
        char c = delegate.nextChar();
        // The two bytes after the BOM are \0 -- switch to UTF-32.
        if (c != '\0') {
            setDelegate(delegate);
        } else {
            c = decodeWithBom('\uFEFF', new Utf32LeDecoder(source));
        }
        return c;
    }

    /**
     * {@inheritDoc}
     * 
     * @throws LocatedException if a decode exception happens.
     */
    @Override
    public final char nextChar() throws LocatedException {
        if (delegate != null) {
            // Called on every char, so subclasses stay pointed at the current delegate.
            onDelegateSet(delegate);
            return delegate.nextChar();
        }
        int b = source.read();
        char c;
        switch (state) {
            // The first unit is read low byte first. A nonzero low half means little-endian, and
            // the next two bytes must then be zero.
            case 4:
                // UTF-32 declared, byte order unknown
                b |= nextByte() << 8;
                if (b != 0) {
                    if (nextByte() != 0 || nextByte() != 0)
                        throw new LocatedException("Cannot detect UTF-32 byte order");
                    c = decodeWithBom((char)b, new Utf32LeDecoder(source));
                } else {
                    // Big-endian: the first char comes from the third and fourth bytes.
                    c = decodeWithBom((char)((nextByte()<<8)|nextByte()), new Utf32BeDecoder(source));
                }
                break;
            case 3:
                // UTF-16 declared, byte order unknown
                if (b == 0) {
                    // big endian UTF-16
                    c = decodeWithBom((char)nextByte(), new WideCharReader(source));
                } else {
                    b = b | (nextByte()<<8);
                    // A zero second byte, or FF FE (0xFEFF read little-endian), means
                    // little-endian.
                    if (b < 256 || b == 65279) {
                        // little-endian UTF-16
                        c = decodeWithBom((char)b, new TwoByteCharReader(source));
                    } else if (b == '\uFFFE') {
                        // big endian UTF-16 with BOM
                        c = decodeWithBom('\uFEFF', new WideCharReader(source));
                    } else {
                        throw new LocatedException("Cannot detect UTF-16 byte order");
                    }
                }
                break;
            case 1:
                // An ASCII byte has been seen
                if (b != 0) {
                    // A nonzero byte after an ASCII byte means UTF-8.
                    Utf8Reader utf8 = new Utf8Reader(source, true);
                    setDelegate(utf8);
                    c = b < 128 ? ((char)b) : utf8.decodeMultiByte(b);
                } else {
                    // A zero byte after an ASCII byte means UTF-16LE.
                    c = readUtf16LeAfterBom();
                }
                break;
            case 0:
                // Nothing seen yet
                if (b == 0) {
                    // 00 00 starts big-endian UTF-32, while 00 xx starts UTF-16BE with xx as the
                    // first char.
                    b = nextByte();
                    if (b == 0) {
                        // Big endian UCS-4
                        c = decodeWithBom((char)((nextByte()<<8)|nextByte()), new Utf32BeDecoder(source));
                    } else {
                        // UTF-16 2-byte (probably BigEndian)
                        c = decodeWithBom((char)b, new WideCharReader(source));
                    }
                    break;
                }
                // The ASCII byte is returned now, and the next byte chooses between UTF-8 and
                // UTF-16LE.
                if (b < 128) {
                    state = 1;
                    // ascii character -- decide on the next byte
                    c = (char)b;
                    break;
                }
                if (b == 254) { // 0xfe
                    if (nextByte() != 255)
                        throw new LocatedException("Unrecognized byte-order mark");
                    // big endian UTF-16 with BOM
                    c = decodeWithBom('\uFEFF', new WideCharReader(source));
                    break;
                }
                if (b == 255) { // 0xff
                    if (nextByte() != 254)
                        throw new LocatedException("Unrecognized byte-order mark");
                    c = readUtf16LeAfterBom();
                    break;
                }
                // COULD be a UTF-8 start byte without a BOM.
                Utf8Reader utf8 = new Utf8Reader(source, false);
                // A UTF-8 byte-order mark decodes to U+FEFF, which decodeWithBom skips.
                c = decodeWithBom(utf8.decodeMultiByte(b),utf8);
                break;
            default:
                throw new RuntimeException("{%]iNe" + state);
        }
        return c;
    }

    /* Switches to the given reader; a BOM is skipped by reading the next char from that reader. */
    private char decodeWithBom(char c, CharSource delegate) throws LocatedException {
        setDelegate(delegate);
        // The delegate is set before reading, so the char after a BOM and every later char come
        // from it.
        return c == '\uFEFF' ? delegate.nextChar() : c;
    }

    @Override
    public final CharSource setEncoding(String charsetName) throws UnsupportedEncodingException {
        CharSource result = this;
        if (delegate != null) {
            // setDelegate ignores null, so a refused switch returns the current delegate rather
            // than null.
            result = setDelegate(delegate.setEncoding(charsetName));
        } else {
            CharSource replacement = forCharset(charsetName, source);
            // A detecting replacement only supplies its state, and only before any byte was read;
            // after that the result is null.
            if (replacement instanceof BomDetectingReader) {
                if (state == 0)
                    state = ((BomDetectingReader)replacement).state;
                else
                    result = null;
            } else {
                result = replacement != null ? setDelegate(replacement) : null;
            }
        }
        return result;
    }

    BomDetectingReader(byte state, ByteSource source) {
        super(source);
        this.state = state;
    }

    /**
     * Constructs a delegating instance.
     */
    protected BomDetectingReader(BomDetectingReader source) {
        // Shares the detection state and any chosen delegate of the given reader.
        super(source.source);
        this.state = source.state;
        this.delegate = source.delegate;
    }

    /**
     * Creates a BOM-autodetecting and default-UTF8 reader instance.
     * 
     * @param input in input source.
     */
    public BomDetectingReader(ByteSource input) {
        super(input);
        state = 0;
    }
}
