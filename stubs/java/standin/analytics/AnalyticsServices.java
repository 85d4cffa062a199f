// Stand-in for the analytics web services (geo lookup, session ids, cache service): the handler of a local server.
package standin.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Serves, on whatever local server it is given to: the geo lookup (path ending "publishdetailed":
 * the caller's address and the country this stand-in is set to, having no address database), session
 * ids (any other GET: a new id each time, kept in {@link #sessions}) and the cache service (path
 * ending "putData": each posted body is kept in {@link #cached}).
 */
public class AnalyticsServices implements HttpHandler {
    public final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> cached = Collections.synchronizedList(new ArrayList<String>());
    private final String mCountry;

    public AnalyticsServices(String country) {
        mCountry = country;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.endsWith("publishdetailed")) {
            body = "{\"country\":\"" + mCountry + "\",\"ip\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}";
        } else if (path.endsWith("putData")) {
            cached.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "{\"status\":\"ok\"}";
        } else {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            body = "{\"sessionID\":\"" + session + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
