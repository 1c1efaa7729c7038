/*
 * Stand-in for the fleet servers: one HTTP server on a loopback port for authorizations.php and
 * the SOAP service SendDDD. The code's fixed hosts reach it as the JVM's HTTP proxy.
 */
package stubs.fleet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Records what the code under test sends. For authorization calls, each query value is URL-decoded
 * and then base64-decoded, and the first value becomes the token. A malformed or missing query is
 * answered with HTTP 200 and status "invalid token". SendDDD uploads get ResultCode 0 when
 * Contenuto decodes to bytes, 1 when it is empty, and 2 when the request fails to parse or lacks
 * an element. Both lists are synchronized because the server's own thread fills them.
 */
public class FleetServers {

    /** One call of authorizations.php: its token and parameters, decoded. */
    public static class Authorization {
        public final String token;
        public final Map<String, String> params = new LinkedHashMap<>();

        Authorization(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return "token=" + token + " " + params;
        }
    }

    /** One file received through SendDDD. */
    public static class Upload {
        public final String sender, fileName, company, key;
        public final byte[] content;

        Upload(String sender, String fileName, byte[] content, String company, String key) {
            this.sender = sender;
            this.fileName = fileName;
            this.content = content;
            this.company = company;
            this.key = key;
        }

        @Override
        public String toString() {
            return sender + "/" + fileName + " (" + content.length + " bytes, company " + company + ", key " + key + ")";
        }
    }

    public final List<Authorization> authorizations = Collections.synchronizedList(new ArrayList<>());
    public final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Starts the server and points the JVM's HTTP proxy at it. */
    public FleetServers() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/CardDownload/authorizations.php", this::authorize);
        server.createContext("/services/Service.svc", this::soap);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops the server; the proxy settings stay, so that calls find it down. */
    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String status = "success";
        try {
            Authorization call = null;
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                String value = new String(Base64.getDecoder().decode(URLDecoder.decode(pair.substring(eq + 1), "UTF-8")), StandardCharsets.UTF_8);
                if (call == null) call = new Authorization(value);
                else call.params.put(pair.substring(0, eq), value);
            }
            authorizations.add(call);
        } catch (RuntimeException e) {
            status = "invalid token";
        }
        answer(exchange, 200, "application/json", "{\"status\":\"" + status + "\"}");
    }

    private void soap(HttpExchange exchange) throws IOException {
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        if (action == null || !action.replace("\"", "").endsWith("/SendDDD")) {
            answer(exchange, 500, "text/plain", "Unknown SOAPAction " + action);
            return;
        }
        int resultCode = 1;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element call = (Element) request.getElementsByTagNameNS("*", "SendDDD").item(0);
            byte[] content = Base64.getMimeDecoder().decode(text(call, "Contenuto"));
            if (content.length > 0) {
                uploads.add(new Upload(text(call, "Mittente"), text(call, "NomeFile"), content,
                        text(call, "Azienda"), text(call, "Key")));
                resultCode = 0;
            }
        } catch (Exception e) {
            resultCode = 2;
        }
        answer(exchange, 200, "text/xml; charset=utf-8",
                "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                        + "<SendDDDResponse xmlns=\"http://ws.example/\"><SendDDDResult><ResultCode>" + resultCode
                        + "</ResultCode></SendDDDResult></SendDDDResponse></s:Body></s:Envelope>");
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
