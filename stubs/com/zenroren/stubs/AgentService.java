// Stand-in for the vendor's agent web service (Globals.WebServiceServer), which can't be had: an
// HTTPS SOAP server on a free port of 127.0.0.1 that answers UserLogin, GetDashboardData and
// LogError from the account it is started with and the reports it receives.
package com.zenroren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zenroren.appmanager.Utils.HashUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class AgentService implements HttpHandler {
    private static final String NAMESPACE = "http://tempuri.org/";

    /**
     * Each LogError request received: its name, error and otherinfo.
     */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final String userId;
    private final String passwordHash;
    private HttpsServer server;

    /**
     * The one account it knows; logins send the SHA-1 hash of the password.
     */
    public AgentService(String userId, String password) throws Exception {
        this.userId = userId;
        this.passwordHash = HashUtils.GetStringHash(password, "SHA-1");
    }

    /**
     * Serves with the key in the PKCS12 key store, and returns the port.
     */
    public int start(String keyStore, String storePassword) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, storePassword.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, storePassword.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String response;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = child(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement(), "Body");
            Element request = child(body, null);
            Map<String, String> args = new HashMap<String, String>();
            for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    args.put(n.getLocalName(), n.getTextContent());
                }
            }
            String action = request.getLocalName();
            response = "<" + action + "Response xmlns=\"" + NAMESPACE + "\">" + answer(action, args) + "</" + action + "Response>";
        } catch (Exception e) {
            status = 500;
            response = "<v:Fault><faultcode>v:Client</faultcode><faultstring>" + e.getMessage() + "</faultstring></v:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>"
                + response + "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String action, Map<String, String> args) {
        if (action.equals("UserLogin")) {
            int result = !userId.equalsIgnoreCase(args.get("userid")) ? 3 : passwordHash.equals(args.get("password")) ? 1 : 2;
            return "<UserLoginResult>" + result + "</UserLoginResult>";
        } else if (action.equals("GetDashboardData")) {
            String owner = "custid=" + args.get("custid") + " | agentid=" + args.get("agentid") + " |";
            int count = 0;
            synchronized (reports) {
                for (Map<String, String> report : reports) {
                    if (report.get("otherinfo").startsWith(owner)) {
                        count++;
                    }
                }
            }
            return "<GetDashboardDataResult>Customer " + escape(args.get("custid")) + ", agent " + escape(args.get("agentid"))
                    + ": " + count + " error reports</GetDashboardDataResult>";
        } else if (action.equals("LogError")) {
            reports.add(args);
            return "";
        }
        throw new IllegalArgumentException("unknown action " + action);
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("no " + (localName == null ? "request" : localName) + " element");
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
