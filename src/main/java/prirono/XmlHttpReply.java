/*
 * Checks an HTTP reply as XML and keeps the parsed document. Only a 200 reply with an XML content
 * type is parsed, and a 404 passes on with no document. Any other status, a wrong content type or
 * a parse error logs and returns 40104. Subclasses can override processDocument to judge the
 * document and fail to change how a wrong content type is reported.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlParser;

public class XmlHttpReply extends ConnectionChannel {

    @Override
    protected final int checkResponse(final SizedCache h1,final HttpResponse reply) {
        int result = 40104;
        XmlNode document2 = null;
        int status = reply.getStatusCode();
        switch (status) {
            case 200:
                final String contentType = reply.getContentType();
                if (!isXmlType(contentType)) {
                    this.fail(h1, "{%]FEz" + contentType);
                    return result;
                }
                // When the handler skips the body, 40001 is returned with nothing parsed and
                // document left unchanged.
                if (h1.skipsBody()) {
                    return 40001;
                }
                try {
                    document2 = XmlParser.parseMessage(reply);
                } catch (final LocatedException e) {
                    this.reportError(h1, "{%]o1m" + e.getMessage());
                    this.errorText = "Got bad XML";
                    return result;
                }
                break;
            case 404:
                document2 = null;
                this.errorText = reply.getStatusLine();
                break;
            default:
                this.errorText = reply.getStatusLine();
                this.reportError(h1, "{%]GUM" + status + "{%]WRZ");
                return result;
        }
        result = this.processDocument(h1, document2);
        // A 404 that processDocument accepts becomes 40021 and stores a null document; transform
        // later turns a 40001 with no document into state 40003.
        if (result == 40001) {
            if (document2 == null) {
                result = 40021;
            }
            this.document=document2;
        }
        return result;
    }

    private void reportError(SizedCache h1,String string) {
        Log2.log("{%]TIM" + h1.getName() + "{%]fB7" + string, 12, this.name);
    }

    public static boolean isXmlType(final String contentType) {
        // Only suffixes are checked: "application/xml" and "image/svg+xml" pass, but null and
        // "text/xml; charset=utf-8" do not.
        return contentType != null && (contentType.endsWith("/xml") || contentType.endsWith("+xml"));
    }

    @Override
    protected final Object transform(final int channel,Object data) {
        data = super.transform(channel, data);
        // The superclass result is still returned unchanged when the state is switched to 40003.
        if (channel == 40001 && this.document == null) {
            applyStateValue(40003, "Got 404 reply");
        }
        return data;
    }

    /**
     * By default logs the error.
     */
    protected void fail(SizedCache h1,String string) {
        reportError(h1, string);
    }

    /**
     * The basic implementation accepts the document.
     */
    protected int processDocument(SizedCache h1,XmlNode document) {
        return 40001;
    }

    public XmlHttpReply(final ConnectionContext ctx, final String action, final AddressSet source,
            final HttpRequestHeader headers) {
        super(ctx,action,source,headers);
    }
    public XmlNode document;
    public String errorText;
}
