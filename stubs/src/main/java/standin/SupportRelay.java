/*
 * Stand-in for the two outside services the plugin calls, the support relay (relay.example) and
 * the public-IP service (api.ipify.org): one HTTPS server on 127.0.0.1:443. The JVMs of the run and
 * the tests reach it by the settings jdk.net.hosts.file=stubs/hosts and javax.net.ssl.keyStore and
 * trustStore=stubs/standin.p12, a self-signed certificate for both names made with keytool.
 *   POST /v1/support-requests  prints the JSON body and keeps it in received: 204; not a JSON
 *                              object: 400
 *   GET /                      the caller's address as plain text
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLContext;

public final class SupportRelay {

    /** The support requests received, oldest first. */
    public final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

    private final HttpsServer server;

    private SupportRelay(PrintStream out) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try (exchange) {
                String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                if (route.equals("POST /v1/support-requests")) {
                    JsonObject request;
                    try {
                        request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                                StandardCharsets.UTF_8)).getAsJsonObject();
                    } catch (RuntimeException e) {
                        exchange.sendResponseHeaders(400, -1);
                        return;
                    }
                    out.println("[relay] " + request);
                    received.add(request);
                    exchange.sendResponseHeaders(204, -1);
                } else if (route.equals("GET /")) {
                    byte[] address = exchange.getRemoteAddress().getAddress().getHostAddress()
                            .getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, address.length);
                    exchange.getResponseBody().write(address);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
    }

    public static SupportRelay start(PrintStream out) throws Exception {
        return new SupportRelay(out);
    }

    public void stop() {
        server.stop(0);
    }
}
