// Stand-in for the remote ad and purchase server, which can't be had here: a small HTTP server on a loopback
// port. It serves the suggestions it was given, keeps each completion report, and answers every purchase
// unpaid unless a test's own call to setPaid says otherwise.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    /** The form-encoded bodies posted to /completion, in order. */
    public final List<String> completions = new CopyOnWriteArrayList<>();
    /** The ids of the purchases answered paid, in order. */
    public final List<UUID> purchaseIds = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile boolean paid;

    public AdServer(String suggestionsJson) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/suggestions", exchange -> answer(exchange, 200, suggestionsJson));
        server.createContext("/completion", exchange -> {
            completions.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "");
        });
        server.createContext("/purchase", exchange -> {
            if (!paid) {
                answer(exchange, 402, "unpaid");
                return;
            }
            UUID id = UUID.randomUUID();
            purchaseIds.add(id);
            answer(exchange, 200, "\"" + id + "\"");
        });
        server.start();
    }

    /** The base URL to hand to ServerConfig.setBaseUrl. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** For tests only: makes the purchases that follow answer paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
