package prirono;

import prirono.util.TextBuffer;

public final class ConsoleLogFormatter extends LogFormatter implements MessageHandler {
    @Override
    public final void formatCoded(TextTransform transform, TextBuffer buffer, CodedMessage message) {
        // Only code 6 produces text; any other code leaves the buffer untouched.
        switch(message.getCode()) {
        case 6:
            String level = LogUtil.levelName(message.getCode());
            buffer.appendOrNull("Sender Msg: ").appendOrNull(level).appendOrNull("Busy loop detected. Turns off logs");
        }

    }

    @Override
    public final void formatEntry(TextTransform transform, TextBuffer buffer, LogEntry entry, long time) {
        // Three layouts: a null payload, a Throwable payload with its stack trace, or any other
        // object with an optional detail line and optional cause.
        if(entry.payload == null) {
            buffer.appendOrNull("Desc: ").appendOrNull(entry.detail).appendOrNull("\nnull logged");
        } else if(entry.payload instanceof Throwable) {
            buffer.appendOrNull("Desc: ").appendOrNull(entry.detail).appendChar('\n');
            SystemClock3.writeThrowable(buffer, (Throwable)entry.payload);
        } else {
            // Blank or whitespace-only detail is skipped, so no empty "label:" line appears.
            if(entry.detail != null && entry.detail.trim().length() != 0) {
                buffer.appendOrNull(entry.detail).appendOrNull(":\n");
            }

            this.formatObject(buffer, entry.payload, true);
            if(entry.cause != null) {
                buffer.appendOrNull("\nAutoStackTrace: (Level: ").appendOrNull(LogUtil.levelName(entry.level)).appendOrNull(")\n");
                SystemClock3.writeThrowable(buffer, entry.cause);
            }
        }

        // The body is transformed first, then the header is written with tag, target and level.
        transform.transform(buffer);
        LogUtil.writeHeader(transform, buffer, entry.tag, entry.target, entry.level);
    }
}
