package prirono;

import prirono.util.TextAppender;
import prirono.util.TransformBase;

/**
 * Text transform that appends "We sent", the octoport and the given text to a buffer.
 */
public class SentReportText extends TransformBase {

    final ServerHttpExchange owner;
    private final int port;
    private final String text;

    @Override
    public TextAppender transform(final TextAppender buffer) {
        // No space separates "We sent" from the port number.
        return buffer.appendOrNull("We sent").appendInt(port).appendChar(' ').appendOrNull(text);
    }

    SentReportText(final ServerHttpExchange owner8, final int octoport, final String value) {
        this.owner = owner8;
        port = octoport;
        text = value;
    }
}
