package microsoft.exchange.webservices.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Part of the app's mail support (com.baidu.hi.email.store.ExchangeServiceSupport), not of the EWS
 * library: the service's credentials plus a Cookie header on each request. EWS 1.1.5.2 lets the
 * credentials prepare every request (prepareWebRequest), whose type it keeps in this package, while
 * its service-wide headers take only "X-" names. All else is left to the credentials wrapped.
 */
public final class CookieCredentials extends ExchangeCredentials {

    private final ExchangeCredentials credentials;
    private final String cookie;

    public CookieCredentials(ExchangeCredentials credentials, String cookie) {
        this.credentials = credentials;
        this.cookie = cookie;
    }

    public ExchangeCredentials getCredentials() {
        return credentials;
    }

    @Override
    protected void preAuthenticate() {
        credentials.preAuthenticate();
    }

    @Override
    protected void prepareWebRequest(HttpWebRequest request) throws URISyntaxException {
        credentials.prepareWebRequest(request);
        // the request holds the service's own header map: the cookie goes into a copy
        Map<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.put("Cookie", cookie);
        request.setHeaders(headers);
    }

    @Override
    protected void emitExtraSoapHeaderNamespaceAliases(XMLStreamWriter writer) throws XMLStreamException {
        credentials.emitExtraSoapHeaderNamespaceAliases(writer);
    }

    @Override
    protected void serializeExtraSoapHeaders(XMLStreamWriter writer, String webMethodName) throws XMLStreamException {
        credentials.serializeExtraSoapHeaders(writer, webMethodName);
    }

    @Override
    protected void serializeWSSecurityHeaders(XMLStreamWriter writer) throws XMLStreamException {
        credentials.serializeWSSecurityHeaders(writer);
    }

    @Override
    protected URI adjustUrl(URI url) throws URISyntaxException {
        return credentials.adjustUrl(url);
    }
}
