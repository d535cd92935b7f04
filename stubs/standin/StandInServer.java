// Stand-in for the IAB vendor list server and the Thirdpresence VAST server, written from their
// callers: serves the JSON files beside this one (paths relative to the project folder) and builds
// each VAST answer from the request's query.
package standin;

import com.sun.net.httpserver.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private static final String DIR = "stubs/standin/";
    private static final Pattern PURPOSES_PATH = Pattern.compile("/v-(\\d+)/purposes-([^/]+)\\.json");
    private static final Pattern VERSION = Pattern.compile("\"vendorListVersion\"\\s*:\\s*(\\d+)");

    public static HttpsServer start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(Files.readAllBytes(Paths.get(System.getProperty("javax.net.ssl.keyStore")))), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/vendorlist.json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The same local file is always served, whatever the request asks for.
                send(exchange, 200, "application/json", Files.readAllBytes(Paths.get(DIR + "vendorlist.json")));
            }
        });
        server.createContext("/v-", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Matcher path = PURPOSES_PATH.matcher(exchange.getRequestURI().getPath());
                Path file = path.matches() ? Paths.get(DIR + "purposes-" + path.group(2) + ".json") : null;
                byte[] body = file != null && Files.exists(file) ? Files.readAllBytes(file) : null;
                Matcher version = VERSION.matcher(body == null ? "" : new String(body, "UTF-8"));
                if (version.find() && version.group(1).equals(path.group(1))) {
                    send(exchange, 200, "application/json", body);
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            }
        });
        server.createContext("/tpr-zalvelin/vast.jsp", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> query = new HashMap<String, String>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    String[] parts = pair.split("=", 2);
                    query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                }
                if (!query.containsKey("playerid")) {
                    send(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                // The answer holds no Creatives or media files, so a VAST player finds nothing to
                // play, unlike a real ad server's answer.
                String vast = "<VAST version=\"" + escape(query.get("v")) + "\"><Ad id=\"" + escape(query.get("playerid"))
                        + "\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>" + escape(query.get("bundleid"))
                        + "</AdTitle></InLine></Ad></VAST>";
                send(exchange, 200, "application/xml", vast.getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // -1 tells the server there is no body at all.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
