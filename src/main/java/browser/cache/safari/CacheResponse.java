package browser.cache.safari;

import app.record.CacheEntry;
import app.record.CacheEntryBuilder;
import app.record.safari.CacheResponseImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A wrapper around the internals of an Apple Safari cache entry read from the
 * Cache.db database. In addition to providing a home for the
 * {@link app.record.CacheEntry}-specific information associated with
 * Apple Safari cache entries, this class also parses the contained XML
 * properties. The <code>parsePropertyList</code> method extracts header values
 * such as MIME type and content length from the XML properties list contained
 * in each Safari cache entry, using XPath.
 */
public class CacheResponse {

    /**
     * Format of the 'time_stamp' column of the Safari SQLite database.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /**
     * Collects the values parsed from the property list; the other fields hold the raw database
     * columns.
     */
    CacheEntryBuilder response;
    String responseObject;
    String requestObject;
    String protoProps;
    String userInfo;
    int version;
    long hashValue;
    int storagePolicy;
    String requestKey;
    Date timeStamp;

    /**
     * Create a CacheResponse for the given limit and location.
     * 
     * @param limit
     *            The limit for the associated
     *            {@link app.record.CacheEntry}.
     * @param location
     *            The location of the cache the entry is read from.
     */
    public CacheResponse(int limit, String location) {
        response = new CacheResponseImpl(limit, location);
    }

    /**
     * Any failure, including malformed XML, is printed and swallowed, leaving the builder with
     * whatever was set before it.
     */
    public void parsePropertyList(String plistxml) {
        responseObject = plistxml;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(plistxml));
            // Load the Apple DTD locally; any other external entity resolves
            // to empty content instead of being fetched
            EntityResolver res = new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId)
                        throws SAXException, IOException {
                    InputSource rval = new InputSource(new StringReader(""));
                    // Only systemIds under the Apple DTD prefix load the bundled DTD; a null
                    // systemId would throw here and be caught below.
                    if (systemId.startsWith("http://www.apple.com/DTDs")) {
                        InputStream is = CacheResponse.class
                                .getResourceAsStream("PropertyList-1.0.dtd");
                        rval = new InputSource(is);
                    }
                    return rval;
                }
            };
            builder.setEntityResolver(res);
            Document doc = builder.parse(is);
            String cacheControl = cacheControlExpr.evaluate(doc);
            String contentEncoding = contentEncodingExpr.evaluate(doc);
            String contentLength = contentLengthExpr.evaluate(doc);
            String contentType = contentTypeExpr.evaluate(doc);
            String date = dateExpr.evaluate(doc);
            String server = serverExpr.evaluate(doc);
            String lastModified = lastModifiedExpr.evaluate(doc);
            String cfurlString = cfUrlExpr.evaluate(doc);

            // XPath string evaluation returns an empty string when the header is absent, so empty
            // means not present.
            if (contentLength.length() != 0) {
                try {
                    // NumberFormat uses the default locale, so grouping separators such as "1,024"
                    // parse as 1024 and trailing text is ignored.
                    NumberFormat parser = NumberFormat.getInstance();
                    Number nclen = parser.parse(contentLength);
                    response.setContentLength(nclen.longValue());
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
            response.setUrl(cfurlString);
            response.setContentEncoding(contentEncoding);
            response.setContentType(contentType);
            response.setServer(server);

            if (lastModified.length() != 0) {
                try {
                    Date lastModDate = null;
                    // Try to use RFC1123 first, then RFC850
                    try {
                        lastModDate = RFC1123_FORMAT.parse(lastModified);
                    } catch (ParseException pe) {
                        lastModDate = RFC850_FORMAT.parse(lastModified);
                    }
                    response.setLastModified(lastModDate);
                } catch (ParseException pe2) {
                    pe2.printStackTrace();
                }
            }

            if (date.length() != 0) {
                try {
                    // The Date header has no RFC 850 fallback; a date in another form is printed
                    // and left unset.
                    Date theDate = RFC1123_FORMAT.parse(date);
                    response.setDate(theDate);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRequestObject(String requestObject) {
        this.requestObject = requestObject;
    }

    public void setReceiverData(byte[] receiverData) {
        response.setData(receiverData);
    }

    public void setProtoProps(String protoProps) {
        this.protoProps = protoProps;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setHashValue(long hashValue) {
        this.hashValue = hashValue;
    }

    public void setStoragePolicy(int storagePolicy) {
        this.storagePolicy = storagePolicy;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    public void setTimeStamp(String timeStamp) {
        try {
            // A null or misformatted column value is printed and leaves timeStamp at its previous
            // value.
            this.timeStamp = TIMESTAMP_FORMAT.parse(timeStamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CacheEntry getResponse() {
        return response;
    }

    /**
     * The date format used by HTTP according to RFC1123. Dates in the RFC850
     * style are accepted as a fallback for the Last-Modified header. HTTP day
     * and month names are English, whatever the default locale.
     */
    private static final SimpleDateFormat RFC1123_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    private static final SimpleDateFormat RFC850_FORMAT = new SimpleDateFormat(
            "EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);

    private static XPathFactory xpathFactory = XPathFactory.newInstance();

    private static XPath xpath = xpathFactory.newXPath();

    private static XPathExpression cacheControlExpr;

    private static XPathExpression contentEncodingExpr;

    private static XPathExpression contentLengthExpr;

    private static XPathExpression contentTypeExpr;

    private static XPathExpression dateExpr;

    private static XPathExpression serverExpr;

    private static XPathExpression expiresExpr;

    private static XPathExpression lastModifiedExpr;

    private static XPathExpression cfUrlExpr;

    static {
        try {
            cacheControlExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Cache-Control']/following-sibling::string");
            contentEncodingExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Content-Encoding']/following-sibling::string");
            contentLengthExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Content-Length']/following-sibling::string");
            contentTypeExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Content-Type']/following-sibling::string");
            dateExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Date']/following-sibling::string");
            serverExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Server']/following-sibling::string");
            expiresExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Expires']/following-sibling::string");
            lastModifiedExpr = xpath
                    .compile("/plist/dict/array/dict[2]/key[text()='Last-Modified']/following-sibling::string");
            cfUrlExpr = xpath
                    .compile("/plist/dict/array/dict[1]/key[text()='_CFURLString']/following-sibling::string");
        } catch (XPathExpressionException xee) {
            xee.printStackTrace();
        }
    }

}
