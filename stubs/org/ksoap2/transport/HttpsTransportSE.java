// Stand-in for the ksoap2 library (see org.ksoap2.SoapEnvelope).
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Sends a SOAP 1.1 request over HTTPS and reads the response's body element into the envelope.
 */
public class HttpsTransportSE {
    private final URL url;
    private final int timeout;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        try {
            this.url = new URL("https", host, port, file);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = writeEnvelope((SoapObject) envelope.bodyOut).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request);
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            throw new IOException("HTTP " + status);
        }
        try (InputStream response = in) {
            Element body = firstChild(parse(response).getDocumentElement(), "Body");
            Element content = body == null ? null : firstChild(body, null);
            if (content == null) {
                throw new IOException("HTTP " + status + ": no SOAP body");
            }
            // Here a fault is thrown as a plain IOException carrying its faultstring, unlike
            // ksoap2, which stores a SoapFault in bodyIn.
            if ("Fault".equals(content.getLocalName())) {
                Element reason = firstChild(content, "faultstring");
                throw new IOException("SOAP fault: " + (reason == null ? content.getTextContent() : reason.getTextContent()));
            }
            if (status >= 400) {
                throw new IOException("HTTP " + status);
            }
            envelope.bodyIn = read(content);
        } finally {
            connection.disconnect();
        }
    }

    private static Document parse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("malformed SOAP response: " + e, e);
        }
    }

    private static SoapObject read(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element property = (Element) child;
                // Text-only elements become String values here, unlike ksoap2, which reads them as
                // SoapPrimitive.
                object.addProperty(property.getLocalName(),
                        firstChild(property, null) != null ? read(property) : property.getTextContent());
            }
        }
        return object;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (localName == null || localName.equals(child.getLocalName()))) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Properties are always written in the request element's default namespace, .NET style,
     * whatever dotNet holds; ksoap2 writes them this way only when dotNet is true.
     */
    private static String writeEnvelope(SoapObject request) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:v=\"").append(SoapEnvelope.ENV).append("\"><v:Body>")
                .append('<').append(request.getName()).append(" xmlns=\"").append(escape(request.getNamespace())).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            xml.append('<').append(name).append('>').append(value == null ? "" : escape(value.toString()))
                    .append("</").append(name).append('>');
        }
        return xml.append("</").append(request.getName()).append("></v:Body></v:Envelope>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
