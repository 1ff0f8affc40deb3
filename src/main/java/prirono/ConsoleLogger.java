/*
 * Writes log records to the console: records above maxLevel are dropped, and the rest are rendered
 * under a lock into one shared buffer and printed to stdout or stderr by level, with the formatter
 * loaded lazily on the first write.
 */
package prirono;

import prirono.util.TextBuffer;
import prirono.util.XmlValues;
import prirono.util.xml.AbstractXmlNode;

public final class ConsoleLogger implements LogSink
{
    private final Monitor lockHandle;
    private final TextBuffer buffer;
    private final MessageHandler sink;
    private TextTransform formatter;
    private final boolean noStdout;
    private boolean initialized;
    private final int maxLevel;

    @Override
    public void write(LogRecordPacket message)
    {
        // The low seven bits of the code are the level; with the default maxLevel of 100, a code
        // of 0x406 has level 6 and passes.
        if ((message.getCode() & 0x7F) <= maxLevel) 
        {
            synchronized (lockHandle) {
                loadFormatter();
                // Levels above 5 without bit 0x400 go to stdout unless nostdout is set; the rest,
                // such as 0x406, go to stderr.
                if (((message.getCode() & 0x7F) > 5) && ((message.getCode() & 0x400) != 1024)) {
                    if (!noStdout) {
                        if (format(message)) {
                            System.out.print(buffer.toString());
                        }
                    }
                }
                else if (format(message)) {
                    // Flushing stdout first keeps earlier stdout text ahead of this stderr line.
                    System.out.flush();
                    System.err.print(buffer.toString());
                    System.err.flush();
                }
            }
        }
    }

    @Override
    public void flush() {
    }

    public ConsoleLogger(MessageHandler sink, AbstractXmlNode config) {
        this.lockHandle = Monitor.monitorOf(this);
        this.buffer = new TextBuffer();

        this.formatter = TextTransform.defaultInstance;

        this.sink = sink;

        // With transforms disabled the logger starts initialized, so the default formatter is
        // never replaced.
        this.initialized = (!TextTransform.enabled);

        this.noStdout = XmlValues.getBooleanOr(config, "nostdout", false);
        this.maxLevel = XmlValues.getInt(config, "maxloglevel", 100);
    }

    @Override
    public void sync() {
        System.out.flush();
        System.err.flush();
    }

    private boolean format(LogRecordPacket packet)
    {
        this.buffer.clear();
        this.sink.onMessage(this.formatter, this.buffer, packet, 0L);
        this.formatter.transform(this.buffer);
        
        boolean result;
        // Empty output reports false and prints nothing.
        if (this.buffer.length() == 0) {
            result = false;
        } 
        else {
            this.buffer.putChar('\n');
            result = true;
        }
        return result;
    }

    public void loadFormatter() {
        if ((!this.initialized) && (!"android-sdk-1208150.strings".equals("unknown"))) {
            // Set before the attempt, so a failed load is logged once and the default formatter
            // stays.
            this.initialized = true;
            try {
                this.formatter = new ReplacementTable("android-sdk-1208150.strings");
            } catch (Exception e) {
                Log2.log((Object) ("{%]Q/r" + e), 15, "{%]DiK");
            }
        }
    }

    @Override
    public void close() {
        sync();
    }
}
