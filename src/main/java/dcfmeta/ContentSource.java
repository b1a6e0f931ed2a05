package dcfmeta;

import java.util.Map;

import app.stream.HeaderedInputStream;

/**
 * The metadata of a DCF (wsdcf) package as read from its header: the content type and content URI
 * that lead the header, and the textual headers ("Name: value") that follow them. A header that is
 * absent leaves its field null.
 */
public final class ContentSource {
    public final String contentType;
    public final String contentUri;
    public final String packageUrn;
    public final String bitRate;
    public final String contentDescription;
    public final String contentName;
    public final String contentVendor;
    public final String iconUri;
    public final String linkUri;
    public final String rightsIssuer;
    public final String split;

    public ContentSource(HeaderedInputStream parser) {
        Map headers = parser.headers;
        this.contentType = parser.url;
        this.contentUri = parser.ALEngineParam;
        this.packageUrn = header(headers, "Package-URN");
        this.bitRate = header(headers, "Bit-Rate");
        this.contentDescription = header(headers, "Content-Description");
        this.contentName = header(headers, "Content-Name");
        this.contentVendor = header(headers, "Content-Vendor");
        this.iconUri = header(headers, "Icon-URI");
        this.linkUri = header(headers, "Link-URI");
        this.rightsIssuer = header(headers, "Rights-Issuer");
        this.split = header(headers, "Split");
    }

    private static String header(Map headers, String name) {
        return (null != headers ? (String) headers.get(name) : null);
    }
}
