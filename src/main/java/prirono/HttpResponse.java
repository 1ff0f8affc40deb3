package prirono;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import prirono.util.BaseInputStream;
import prirono.util.LocatedException;
import prirono.util.StringFormat;
import prirono.util.TextAppender;
import prirono.util.Utf8Writer;
import prirono.util.WrappingInputStream;
import prirono.util.XmlValues;
import prirono.util.xml.XmlEscaper;

/**
 * An HTTP response message.
 */
public final class HttpResponse extends HttpMessage {

  /**
   * Calculates and returns the length of the message body.
   * 
   * @param forMethod The request method
   * @return The length or -1
   */
  public long getContentLength(String forMethod) {
    long length = 0;
    // The result is 0 for HEAD, status below 100, 204 and 304.
    if (forMethod != "HEAD" && statusCode >= 100 && statusCode != 204 && statusCode != 304) {
      length = getContentLength();
      // A declared length is returned as is.
      if (length >= 0) {
      } else if (statusCode == 206) {
        // Take into account range
        String contentRange = getHeaderValue(HttpHeaderName.contentRange);
        if (contentRange != null) {
          String b = contentRange.trim();
          int slash = b.indexOf("/");
          // For example, "bytes 0-499/1234" gives 499 + 1 - 0 = 500.
          if (b.startsWith("bytes ") && slash > 0) {
            String range_spec = b.substring(6, slash);
            String[] items = StringFormat.split(range_spec, '-', true);
            if (items.length == 2) {
              try {
                long len1 = XmlValues.parseLongLiteral(items[0].trim());
                long len2 = XmlValues.parseLongLiteral(items[1].trim());
                if (len2 >= len1) {
                  return len2 + 1 - len1;
                }
              } catch (LocatedException ok) {
              }
            }
          }
        }
        length = -1;
      } else {
        length = -1;
      }
    }
    return length;
  }

  public void setReasonPhrase(String reasonPhrase) {
    this.reasonPhrase = reasonPhrase;
  }

  /**
   * Construct a response message from a raw HTTP header.
   * 
   * @param topBuffer Containing all of the headers.
   * @throws HttpParseException If something goes wrong
   */
  public HttpResponse(byte[] topBuffer) throws HttpParseException {
    super();
    try {
      // Only the first line of the buffer is parsed here.
      String statusLine = readFirstLine(WrappingInputStream.wrap(new ByteArrayInputStream(topBuffer)));
      parseStatusLine(statusLine);
    } catch (IOException ioe) {
      throw new HttpParseException("Not a correct HttpResponseHeader: " + ioe.getMessage());
    }
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  /**
   * Construct a message from a raw stream
   * 
   * @param in The input stream to parse HTTP message from
   */
  public HttpResponse(BaseInputStream in) throws HttpParseException, IOException {
    parseStatusLine(readFirstLine(in));
  }

  /**
   * Default public constructor
   */
  public HttpResponse() {
    // Nothing to declare
  }

  /**
   * Declares the body as a raw byte stream under the given header (HttpHeaderName.STREAM_HEADER):
   * it has no length and runs until the connection closes.
   */
  public void applyHeader(HttpHeaderName name) {
    setHeader(name, "application/octet-stream");
  }

  /**
   * Construct a response message with the given status.
   */
  public HttpResponse(int statusCode, String statusMessage) {
    super();
    setStatus(statusCode, statusMessage);
  }

  /**
   * Sets the status code and reason phrase
   * 
   * @param statusCode The new status code
   * @param comment A comment to include in message or null
   */
  public void setStatus(int statusCode, String comment) {
    this.statusCode = statusCode;
    if (comment == null) {
      comment = HttpUtil.statusText(statusCode);
    }
    boolean isAscii = StringFormat.isAscii(comment);
    setStatusCode(statusCode);
    // The reason phrase must be ASCII, shorter than 75 characters and free of newlines; otherwise
    // standard text is used. The full comment still goes into the body, escaped.
    if (isAscii && comment.length() < 75 && comment.indexOf('\n') < 0) {
      reasonPhrase = comment;
    } else {
      reasonPhrase = HttpUtil.statusText(statusCode);
    }
    // 204 and 304 carry no body or content type.
    if (statusCode == 304 || statusCode == 204) {
      // Not modified
      detachBody();
      setContentLength(-1L);
      setContentType(null);
    } else {
      // The charset follows whether the comment is ASCII.
      final String contentType = isAscii ? "text/html; charset=us-ascii" : "text/html; charset=utf-8";
      setContentType(contentType);
      // Set body
      Utf8Writer buf = new Utf8Writer();
      buf.appendOrNull("<html><head>\r\n  <title>").appendInt(statusCode).appendChar(' ');
      XmlEscaper.escapeTo(buf, reasonPhrase, "<", true, null);
      buf.appendOrNull("</title>\r\n  <meta http-equiv=\"Content-Type\" content=\"");
      buf.appendOrNull(contentType).appendOrNull("\">\r\n</head>\r\n<body style='background: #660000; color: #FFFF00'><h1>");
      buf.appendInt(statusCode).appendChar(' ');
      XmlEscaper.escapeTo(buf, reasonPhrase, "<", true, null);
      buf.appendOrNull("</h1>\r\n<pre style='color: #AAFFFF'>\r\n");
      XmlEscaper.escapeTo(buf, comment, "<", true, null);
      buf.appendOrNull("\r\n</pre>\r\n");
      if (buf.buffer.length() < 500) {
        // Pad the body to at least 500 bytes
        int i = 5;
        buf.appendOrNull("<!--Padding for IE ");
        // Pads the body to 500 bytes inside an HTML comment. Since i starts at 5, the first line
        // break comes after 19 repetitions and then every 24.
        while (buf.buffer.length() < 500) {
          buf.appendOrNull("bla");
          i++;
          if (i % 24 == 0) {
            buf.appendOrNull("\r\n    ");
          }
        }
        buf.appendOrNull("-->\r\n");
      }
      buf.appendOrNull("</body></html>\r\n");
      setBodyObject(buf.buffer);
    }
  }

  /**
   * Gets the HTTP protocol.
   * 
   * @return The protocol
   */
  @Override
  public String getVersion() {
    return protocol;
  }

  /**
   * Returns the reason phrase
   * 
   * @return The reason phrase
   */
  public String getReasonPhrase() {
    return reasonPhrase;
  }

  /**
   * Returns the status code
   * 
   * @return The status code
   */
  public int getStatusCode() {
    return statusCode;
  }

  /**
   * Returns the status line
   * 
   * @return The status code followed by the reason phrase
   */
  public String getStatusLine() {
    return new StringBuilder(String.valueOf(statusCode)).append(" ").append(reasonPhrase).toString();
  }

  public void setStatusCode(int statusCodeToSet) {
    // Also resets the reason phrase to standard text; setStatus overwrites it afterwards.
    this.statusCode = statusCodeToSet;
    setReasonPhrase(HttpUtil.statusText(statusCodeToSet));
  }

  @Override
  protected void writeStartLine(TextAppender textAppender) {
    textAppender.appendOrNull(protocol).appendChar(' ').appendInt(statusCode).appendChar(' ').appendOrNull(reasonPhrase).appendOrNull("\r\n");
  }

  /**
   * The http protocol use
   */
  private String  protocol     = "HTTP/1.0";
  /**
   * The http status code
   */
  private int     statusCode   = 500;
  /**
   * The reason phrase.
   */
  private String  reasonPhrase = "Internal Server Error";

  /**
   * Extracts the protocol version, response code and status message from a line in an http header.
   * 
   * @param statusLine The verbatim StatusLine.
   * @throws HttpParseException If something goes wrong
   */
  private void parseStatusLine(String statusLine) throws HttpParseException {
    int space = statusLine.indexOf(' ');
    if (space < 0) {
      throw new HttpParseException("The first http line is not valid: odd protocol: " + statusLine);
    } else {
      protocol = statusLine.substring(0, space).trim();
      // The rest begins after the protocol, trimmed.
      String rest = statusLine.substring(space).trim();
      int space2 = rest.indexOf(' ');
      if (space2 < 0) {
        // With no reason phrase, the line is accepted only as protocol, space and three digits.
        // For example, "HTTP/1.1 200" is 8 + 1 + 3 = 12.
        if (statusLine.trim().length() == protocol.length() + 3 + 1) {
          // Accept a status line without reason phrase
          Log2.log((Object) ("{%]PaQ" + statusLine), 15, "{%]V0x");
          space2 = rest.length();
        } else {
          throw new HttpParseException("The first http line is not valid: Missing message in: " + statusLine);
        }
      }
      String codestr = rest.substring(0, space2).trim();
      try {
        statusCode = Integer.parseInt(codestr);
      } catch (NumberFormatException noint) {
        throw new HttpParseException("The first Http line is not valid: parse error at code number: " + statusLine);
      }
      // An empty reason phrase becomes the standard text for the code.
      reasonPhrase = rest.substring(space2).trim();
      if (reasonPhrase.length() == 0) {
        reasonPhrase = HttpUtil.statusText(statusCode);
      }
    }
  }

  /**
   * A response is never a request.
   * 
   * @return false
   */
  @Override
  public boolean isRequest() {
    return false;
  }

  /**
   * True for a status line of an HTTP version with a status code from 100 to 599.
   */
  public boolean isValid() {
    return protocol != null && protocol.startsWith("HTTP/") && statusCode >= 100 && statusCode < 600;
  }

}
