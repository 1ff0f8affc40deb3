package prirono;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.util.BaseInputStream;
import prirono.util.ByteReader;
import prirono.util.ByteSequence;
import prirono.util.CharSource;
import prirono.util.CharsetReader;
import prirono.util.DateTime;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;
import prirono.util.StringFormat;
import prirono.util.StringSource;
import prirono.util.TextAppender;
import prirono.util.TextBuffer;
import prirono.util.Utf8Writer;
import prirono.util.WrappingInputStream;
import prirono.util.XmlValues;

public abstract class HttpMessage {
/**
 * A blocking line reader, it splits lines at LF.
 * The returned line contains a final LF.
 */
protected static String readLine(final BaseInputStream src,final TextBuffer bu) throws HttpParseException,IOException {
  int c;
  bu.clear();
  while(true) {    
    // Each byte becomes one char, so no charset decoding happens here.
    c = src.read();
    // EOF before an LF always fails, even with a partial line read.
    if(c < 0) {
      if(bu.length() == 0) {
        Log2.log((Object)"{%]kv+",12,"{%]71t");
      }
      else {
        Log2.log((Object)("{%]hVC"+bu.length()+"{%]DHy\n"+bu.toString()+"{%]ZBl"),138,"{%]71t");
      }
      throw new HttpParseException("EOF reached: not a full http line.");
    }
    bu.putChar((char)c);
    // The LF is stored before the break, so returned lines keep their line end (CRLF or LF).
    if (c == 0x0A) break;
    // 8K is very generous for a single line.
    if(bu.length() > 8192) throw new HttpParseException( "Http line is longer than allowed: "+bu.toString());
  } ;
  return bu.toString();
}
/**
 * Format pragma in memory to string.
 */
public final String formatPragmas() {
  final TextBuffer bu = new TextBuffer(pragmas.size()*15);
  // Entries are joined by ", " with no trailing separator. For example a=1 and flag nocache give
  // "a=1, nocache".
  for(BidirectionalIterator i = pragmas.last(); i.hasNext(); ) {
    final String k = (String)i.next();
    final String v = (String)i.currentValue();
    if (v!=null) {
      bu.appendOrNull(k).appendChar('=').appendOrNull(v);
    } else {
      bu.appendOrNull(k);
    }
    if (i.hasNext()) bu.appendOrNull(", ");
  }
  return bu.toString();
}
/**
 * Get the body as characters.
 */
public final CharSource readBody() throws LocatedException {
  if (this.body == null) return StringSource.EMPTY;
  ByteReader br = this.body.view();
  // uncompress if necessary
  final String enc = getHeaderValue(HttpHeaderName.contentEncoding);
  if (enc != null) {
    if (enc.equalsIgnoreCase("gzip") || enc.equalsIgnoreCase("x-gzip")) {
      try {
        // The body is fully decompressed into a new reader. The limit passed is 10*1024*1024 =
        // 10485760.
        final GZIPInputStream zipper = new GZIPInputStream(br.toStream());
        try {
          br = prirono.util.FileIO.readFromSource(WrappingInputStream.wrap(zipper),10*1024*1024);
        } finally {
          zipper.close();
        }
      }
      catch (IOException e) {
        throw new LocatedException("Cannot unzip body: "+e.getMessage());
      }
    }
    else if (enc.equalsIgnoreCase("identity")) {
      // no-op
    }
    else {
      // The whole value is compared case-insensitively, so a list such as "gzip, identity" is
      // rejected too.
      throw new LocatedException("Unknown Content-Encoding: "+enc);
    }
  }
  final String comb = getContentType();
  try {
    // there is a charset in the header
    if (comb != null && comb.indexOf(';') >= 0) {
      return CharsetReader.forCharset(comb,br);
    }
    else {
      return CharsetReader.autoDetect(br);
    }
  }
  catch (UnsupportedEncodingException e) {
    throw new LocatedException("Unknown charset in content-type: "+comb);
  }
}
/**
 * Parse a Pragma header value into pragmas and pragma flags.
 */
public final void parsePragmas(final String val) {
  // Entries are split at commas. An entry with '=' before its comma is key=value, otherwise a
  // flag. A quoted value may hold commas: the entry then ends at the first comma after the closing
  // quote. For example a, b="x,y", c=1 gives flag a, b with "x,y" (quotes kept) and c with 1.
  // Empty input adds nothing. An unterminated quote falls back to the plain comma.
  int cix = 0;
  while (cix < val.length()) {
    int npx = val.indexOf(',', cix);
    if (npx < 0) {
      npx = val.length();
    }
    int epx = val.indexOf('=',cix);
    if (epx < 0 || npx < epx) {
      addPragmaFlag(val.substring(cix, npx));
      cix = npx + 1;
    }
    else {
      int qux = val.indexOf('"',epx);
      if (qux >= 0 && qux < npx) {
        // ok, quoted string
        int quap = val.indexOf('"',qux+1);
        if (quap >= 0) {
          npx = val.indexOf(',', quap+1);
          if (npx < 0) {
            npx = val.length();
          }
        }
      }
      final String value = val.substring(epx + 1, npx);
      final String key = val.substring(cix, epx);
      cix = npx + 1;
      setPragma(key, value);
    }
  }
}
/**
 * The complete header as string.
 */
@Override
public final String toString() {
  final TextBuffer bu = new TextBuffer(120+(pragmas.size()*20)+headers.size()*30);
  writeHeaders(bu);
  if (getBodyLength() > 0) {
    bu.appendOrNull("+ Data: " + getBodyLength() + " bytes.");
  }
  return bu.toString();
}
protected final void writeHeaders(final TextAppender w) {
  writeStartLine(w);

  for(BidirectionalIterator i = this.headers.last(); i.hasNext(); ) {
    final HttpHeaderName k = (HttpHeaderName)i.next();
    // The stored Content-Length text is never written directly. contentLengthHeader() drops it
    // when chunked or when it is negative or unparsable.
    if (HttpHeaderName.contentLength.sameAs(k)) {
      w.appendOrNull(contentLengthHeader());
    }
    else {
      final String v = (String)i.currentValue();
      w.appendOrNull(k.name).appendOrNull(": ").appendOrNull(v).appendOrNull("\r\n");
    }
  }
  // write out the rest
  for(BidirectionalIterator i = this.pragmas.last(); i.hasNext(); ) {
    final String k = (String)i.next();
    final String v = (String)i.currentValue();
    if (v != null) {
      w.appendOrNull("Pragma: ").appendOrNull(k).appendChar('=').appendOrNull(v).appendOrNull("\r\n");
    }
    else {
      w.appendOrNull("Pragma: ").appendOrNull(k).appendOrNull("\r\n");
    }
  }  
  // The blank line ends the header block.
  w.appendOrNull("\r\n");
}
/**
 * Convenience method: add a header value by string.
 */
public final void addHeader(final String key, final String val) {
  addHeaderValue(HttpHeaderName.parse(key), val);
}
/**
 * Get the body as string.
 */
public final String getBodyString() {
  return this.body == null ? "" : this.body.asUtf8String();
}
protected HttpMessage() {
  this.headers = new ObjectHashMap(7);
  this.pragmas = new ObjectHashMap(7);
}
/**
 * Set the Date header to the given time.
 */
public final void setDateHeader(final long dt) {
  setHeader(HttpHeaderName.date, HttpUtil.formatDate(dt));
}
/**
 * Add a header value; repeated headers are joined with a comma.
 * Pragma and Host are handled separately.
 */
public final void addHeaderValue(final HttpHeaderName key, final String val) {
  if (HttpHeaderName.pragma.sameAs(key)) {
    parsePragmas(val);
  }
  else if(HttpHeaderName.host.sameAs(key)) {
    setHostHeader(val);
  }
  else {
    // A repeated header is appended with a bare comma: "a" then "b" gives "a,b". Host replaces its
    // value instead.
    final String ex = (String)this.headers.transform(key);
    if (ex == null) {
      this.headers.put(key, val.trim());
    }
    else {
      this.headers.put(key,ex+","+val.trim());
    }
  }
}
private void readHeaderLines(final BaseInputStream try_again,final TextBuffer bu,int row) throws HttpParseException,IOException {
  String fl = readLine(try_again,bu);
  boolean inv = false;
  // Any line of at most two chars, such as CRLF or LF alone, ends the headers. fl stays one line
  // behind nx so continuation lines can be folded into it first.
  while(fl.length() > 2) {
    String nx = readLine(try_again,bu);
    // folded continuation lines
    while(nx.charAt(0) == ' ' || nx.charAt(0) == '\t') {
      // extended line, append
      fl = fl.trim() + ' ' + nx.trim();
      nx = readLine(try_again,bu);
    }
    final int cp = fl.indexOf((int)':');
    // A line without ':' is logged and skipped, not fatal. The whole message is logged once at the
    // end.
    if (cp < 0) {
      inv = true;
      Log2.log((Object)("{%]HGP"+row+"{%]Zce"+fl),12,"{%]71t");
    }
    else {
      final String key = fl.substring(0,cp).trim();
      final String val = fl.substring(cp+1).trim();
      addHeader(key,val);
    }
    // row is tested before it is incremented, and the line that trips the limit has already been
    // added.
    if((row++) > 128) throw new HttpParseException("Too many lines in the http header.");
    fl = nx;
  }
  // log invalid header
  if (inv) {
    Log2.log((Object)("{%]rhk\n"+this),12,"{%]71t");
  }
}
/**
 * A conversion shortcut.
 */
public final DateTime getDateHeader(final HttpHeaderName nm) {
  DateTime dt = null;
  final String e = getHeaderValue(nm);
  if (e != null) {
    try {
      // Parse failures are swallowed and give null.
      dt = HttpUtil.parseDateTime(e);
    }
    catch (LocatedException ig) {
    }
  }
  return dt;
}
/**
 * Writes header and body; the body is written chunked if the message is chunked.
 */
public final void writeTo(final RingBuffer rb) {
  // Pre-sizes the buffer from a rough estimate of the header size plus the body length.
  rb.ensureWritable(120+(this.pragmas.size()*20)+headers.size()*30+getBodyLength());
  writeHeaders(new Utf8Writer(rb));
  if (this.body != null && !this.body.isEmpty()) {
    if (isChunked()) {
      // The whole body is sent as one chunk, then the zero chunk. A 26-byte body gives "1a\r\n<26
      // bytes>\r\n0\r\n\r\n". With no body nothing follows the headers, not even the zero chunk.
      rb.appendString(Integer.toHexString(this.body.length()));
      rb.writeLineEnd();
      rb.writeAllFrom(this.body);
      rb.writeLineEnd();
      rb.appendString("0");
      rb.writeLineEnd();
      rb.writeLineEnd();
    }
    else {
      rb.writeAllFrom(this.body);
    }
  }
}
/**
 * Removes the Proxy-Connection header and the close/keep-alive tokens of the Connection header.
 */
public final void updateConnectionHeader() {
  boolean rewr = false;
  int nb = 0;
  removeHeader(HttpHeaderName.proxyConnection);
  final String conn = getHeaderValue(HttpHeaderName.connection);
  if (conn == null) {
  }
  else if (conn.equalsIgnoreCase("close") || conn.equalsIgnoreCase("keep-alive")) {
    removeHeader(HttpHeaderName.connection);
  }
  else {
  // Only comma lists are rewritten. A single token other than close or keep-alive is left as is.
  if (conn.indexOf((int)',') >= 0) {
    // multi-valued: drop the close/keep-alive tokens
    final String[] vals = StringFormat.split(conn,',',false);
    for(int i=0;i<vals.length;i++) {
      final String vp = vals[i].trim();
      if (vp.equalsIgnoreCase("close") || vp.equalsIgnoreCase("keep-alive")) {
        vals[i] = null;
        rewr = true;
      }
      else {
        // Token length plus 2 for the ", " separator, used as the buffer capacity.
        nb = nb + vp.length() + 2;
      }
    }
    // rewrite necessary
    if (rewr) {
      final TextBuffer hb = new TextBuffer(nb);
      for(int i=0;i<vals.length;i++) {
        final String vs = vals[i];
        if (vs != null) {
          if (hb.isEmpty() == false) hb.appendOrNull(", ");
          hb.appendOrNull(vs);
        }
      }
      setHeader(HttpHeaderName.connection,hb.toString());
    }
  }
  }
}
public final String takePragmaText() {
  final String v = formatPragmas();
  this.pragmas.clear();
  return v;
}
/**
 * Convenience method: get a header value by string.
 */
public final String getHeader(final String nm) {
  return getHeaderValue(HttpHeaderName.parse(nm));
}
/**
 * Get the claimed content length of a message.
 * Returns -1 if unknown.
 */
public final long getContentLength() {
  long res = -1;
  final String nt = getHeaderValue(HttpHeaderName.contentLength);
  if (nt == null) {
    // RTSP uses 0
    if (getVersion() != null && getVersion().startsWith("RTSP/")) {
      res = 0;
    }
  }
  else {
    //  content length not parsable? return -1
    try {
      res = XmlValues.parseLongLiteral(nt);
    }
    catch(LocatedException err) {
      // A joined value from repeated headers is accepted when all parts agree, ignoring zeros:
      // "10,10" and "0,10" give 10, "10,20" gives -1. Any unparsable part gives -1.
      if (nt.indexOf(',') >= 0) {
        final String st[] = StringFormat.split(nt,',',false);
        if (st.length > 0) {
          try {
            res = XmlValues.parseLongLiteral(st[0]);
            for(int i=1;i<st.length;i++) {
              final long np = XmlValues.parseLongLiteral(st[i]);
              if (res != np) {
                // there is a value which is not zero
                if (np != 0) {
                  if (res != 0) {
                    Log2.log((Object)("{%]FZg"+nt+"{%]1qR\n"+this),5,"{%]71t");
                    return -1;
                  }
                  else {
                    res = np;
                  }
                }
              }
            }
            Log2.log((Object)("{%]FZg"+nt+"{%]q0t\n"+this),12,"{%]71t");
            return res;
          }
          catch(LocatedException l) {
            err = l;
          }
        }
      }
      Log2.log(err,"{%]FZg"+nt+"{%]hDs\n"+this,5,"{%]71t");
      res = -1;
    }
  }
  return res;
}
/**
 * True if the connection should be kept alive.
 */
public final boolean isKeepAlive() {
  final boolean keepAlive;
  final Boolean dt1 = parseConnectionToken(getHeaderValue(HttpHeaderName.connection));
  final Boolean dt2 = parseConnectionToken(getHeaderValue(HttpHeaderName.proxyConnection));
  // close in either header wins. keep-alive counts only from Connection. Otherwise any version
  // other than HTTP/1.0 keeps alive, and a null version does not.
  if (dt1 == Boolean.FALSE || dt2 == Boolean.FALSE) {
    keepAlive = false;
  }
  else {
    // no explicit keep-alive detected
    if (dt1 != Boolean.TRUE) {
      // this is http/1.0: close/bail out
      final String ver = getVersion();
      keepAlive = ver != null && !ver.equalsIgnoreCase("HTTP/1.0");
    }
    else {
      // explicit keep-alive detected
      keepAlive = true;
    }
  }
  return keepAlive;
}
/**
 * Convenience method to set pragmas a string value.
 */
public final void setPragma(final String key, final String val) {
  if (key == null || val == null) Preconditions.checkArgumentMessage(false,"{%]F17");
  // Both key and value are trimmed, and a later put with the same key replaces the earlier one.
  this.pragmas.put(key.trim(),val.trim());
}
/**
 * Convenience method for setting the content-type.
 */
public final void setContentType(final String val) {
  if (val == null) {
    removeHeader(HttpHeaderName.contentType);
  }
  else {
    setHeader(HttpHeaderName.contentType, val);
  }
}
/**
 * Set the Content-Length header.
 * If the argument is negative, the header shall be removed.
 */
public final void setContentLength(final long l) {
  if (l < 0) {
    removeHeader(HttpHeaderName.contentLength);
  }
  else {
    setHeader(HttpHeaderName.contentLength,""+l);
  }
}
/**
 * The first close or keep-alive token decides, so "keep-alive, close" gives TRUE. It returns only
 * the Boolean constants, so callers may compare with ==.
 */
private static Boolean parseConnectionToken(final String value) {
  Boolean result = null;
  if (value != null) {
    final String[] tokens = StringFormat.split(value, ',', false); 
    for(int i =0;i<tokens.length;i++) {
      String t = tokens[i].trim();
      if (t.equalsIgnoreCase("close")) {
        return Boolean.FALSE;
      }
      if (t.equalsIgnoreCase("keep-alive")) {
        return Boolean.TRUE;
      }
    }
  }
  return result;
}
/**
 * Returns null if the header is not set.
 */
public final String getUserAgent() {
  return getHeaderValue(HttpHeaderName.userAgent);
}
/**
 * The Date header, or null if missing or unparsable.
 */
public final DateTime getDate() {
  return getDateHeader(HttpHeaderName.date);
}
/**
 * Only the header, without the body.
 */
public final RingBuffer toBuffer() {
  final RingBuffer tx = new RingBuffer(120+(this.pragmas.size()*20)+headers.size()*30);
  writeHeaders(new Utf8Writer(tx));
  return tx;
}
/**
 * Parse http headers from the given byte sequence.
 * The body is left as-is, if it exists.
 */
public final void parseHeaders(final ByteReader seq) throws LocatedException {
  final TextBuffer bu = new TextBuffer(16*4);  
  try {
    readHeaderLines(seq.toStream(), bu, 1);
  } catch (HttpParseException | IOException e) {
    Log2.log((Object)"{%]eio",12,"{%]71t");
    throw new LocatedException(e.getMessage());
  }
}
protected final String readFirstLine(final BaseInputStream try_again) throws HttpParseException,EOFException,IOException {
  final TextBuffer bu = new TextBuffer(16*4);
  String rt = null;
  do {
    rt = readLine(try_again,bu);
  } while (rt.trim().length() == 0);
  
  readHeaderLines(try_again,bu,2);
  return rt;
}
protected final String contentLengthHeader() {
  // never include content-length in chunked mode
  if (isChunked()) return "";
  final String val = getHeaderValue(HttpHeaderName.contentLength);

  // no body set, no content-length
  if (val == null && this.body == null) {
    return "";
  }
  else if (val == null) {
    return "Content-Length: "+this.body.length()+"\r\n";
  }
  else {
    // an unparsable content length counts as negative
    long res = -1;
    try {
      // Long.parseLong rejects a joined value such as "10,10", which getContentLength accepts, so
      // it is dropped here.
      res = Long.parseLong(val);
    }
    catch(NumberFormatException e) {
      Log2.log((Object)("{%]m0Q"+val+"{%]cvn"),12,"{%]71t");
    }
    if (res < 0) {
      Log2.log((Object)"{%]8Yp",15,"{%]71t");
      return "";
    }
    else {
      return "Content-Length: "+val+"\r\n";
    }
  }
}
/**
 * Remove a header and return its old value.
 * For Pragma the pragmas are formatted and cleared.
 */
public final String removeHeader(final HttpHeaderName nm) {
  return nm.sameAs(HttpHeaderName.pragma) ? takePragmaText() : (String)this.headers.remove(nm);
}
/**
 * This removes the body and returns it, sets internal body pointer to null.
 */
public final ByteSequence detachBody() {
  // The Content-Length header is left untouched.
  final ByteSequence res = this.body;
  this.body = null;
  return res;
}
/**
 * A reader over the body, or an empty one if there is no body.
 */
public final ByteReader getBodyStream() {
  return this.body == null ? ByteSequence.EMPTY : this.body.view();
}
public final boolean hasHeader(final HttpHeaderName nm) {
  return this.headers.containsKey(nm);
}
/**
 * The mime type is the content-type without parameters.
 * Example: "text/html" is the mime type.
 */
public final String getMimeType() {
  final String it = getHeaderValue(HttpHeaderName.contentType);
  if (it == null) return null;
  final int ix = it.indexOf(';');
  // ix > 0, so a value starting with ';' is kept whole. The part before ';' is trimmed, normalized
  // and interned.
  final String pi = ((ix > 0) ? it.substring(0,ix) : it).trim();
  return StringFormat.decapitalize(pi).intern();
}
public abstract String getVersion();
/**
 * This includes everything, including the body.
 */
public final RingBuffer toBytes() {
  final RingBuffer rb = new RingBuffer(120+(this.pragmas.size()*20)+headers.size()*30+getBodyLength());
  writeTo(rb);
  return rb;
}
protected HttpMessage(final HttpMessage old) {
  this.headers = new ObjectHashMap(old.headers);
  this.pragmas =  new ObjectHashMap(old.pragmas);
  // The maps are copied, but the body reference is shared with the old message.
  this.body = old.body;
}
/**
 * Remove iff the value is null.
 */
public final void setOrRemoveHeader(final HttpHeaderName key, final String val) {
  if (val == null) {
    removeHeader(key);
  }
  else {
    setHeader(key, val);
  }
}
public final void setHeader(final HttpHeaderName key, final String val) {
  Preconditions.checkState(val != null);
  if(HttpHeaderName.pragma.sameAs(key)) {
    parsePragmas(val);
  }
  else {
    this.headers.put(key,val.trim());
  }
}
/**
 * Takes a body read into a buffer as this message's body.
 */
public final void accept(final RingBuffer body) {
  setBodyObject(body);
}
public final void setBody(final byte[] vals) {
  setBodyObject(new RingBuffer(vals));
}
/**
 * Get the value of the content type.
 * Returns null if not set.
 * Please conisder get mimetype.
 */
public final String getContentType() {
  return getHeaderValue(HttpHeaderName.contentType);
}
/**
 * Returns 0 if there is no body.
 */
public final int getBodyLength() {
  return this.body == null ? 0 : this.body.length();
}
/**
 * True iff there is a "Transfer-Encoding: chunked" header.
 */
public final boolean isChunked() {
  final String te = getHeaderValue(HttpHeaderName.transferEncoding);
  // Only an exact "chunked" (any case) counts, so "gzip, chunked" does not.
  return te != null && te.equalsIgnoreCase("chunked");  
}
protected abstract void writeStartLine(TextAppender w);
/**
 * Convenience method: set a header by string.
 */
public final void setHeader(final String key, final String val) {
  setHeader(HttpHeaderName.parse(key), val);
}
/**
 * Also sets the Content-Length header.
 */
public final void setBodyObject(final ByteSequence bo) {
  this.body = bo;
  // bo must not be null: its length is read immediately to set Content-Length.
  setContentLength(bo.length());
}
/**
 * Sets the Host header.
 */
public final void setHostHeader(final String val) {
  this.headers.put(HttpHeaderName.host, val.trim());
}
public abstract boolean isRequest();
/**
 * A simple pragma flag without a value.
 */
public final void addPragmaFlag(final String val) {
  this.pragmas.put(val.trim(), null);
}
public final boolean hasBody() {
  return this.body != null;
}
public final void setHeaderLong(final HttpHeaderName key, final long l) {
  setHeader(key, Long.toString(l));
}
/**
 * Get a header value; for Pragma the formatted pragmas.
 */
public final String getHeaderValue(final HttpHeaderName nm) {
  return nm.sameAs(HttpHeaderName.pragma) ? formatPragmas() : (String)this.headers.transform(nm);
}
protected ByteSequence body = null;
protected final ObjectHashMap headers;
protected final ObjectHashMap pragmas;
}
