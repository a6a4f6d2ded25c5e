// Stand-in for the Ellarix SDK's backend, which can't be had here: plain JDK, listening on localhost.
// POST /v1/events stores the events under the install id; POST /v1/forget deletes what that id holds;
// a request without a bearer token gets 401. It prints each thing it stores or deletes.
// Run: java stubs/EllarixBackendStandIn.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EllarixBackendStandIn {
    private static final Pattern INSTALL_ID = Pattern.compile("\"installId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Map<String, List<String>> stored = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/events", exchange -> handle(exchange, (installId, body) -> {
            List<String> events = objectsOf(body.substring(body.indexOf("\"events\"")));
            stored.computeIfAbsent(installId, id -> new ArrayList<>()).addAll(events);
            for (String event : events) System.out.println("stored " + installId + " " + event);
        }));
        server.createContext("/v1/forget", exchange -> handle(exchange, (installId, body) -> {
            List<String> gone = stored.remove(installId);
            System.out.println("deleted " + installId + ": " + (gone == null ? 0 : gone.size()) + " events");
        }));
        server.start();
        System.out.println("Ellarix backend stand-in listening on http://localhost:" + port);
    }

    /** Answers 401 without a bearer token, 400 without an install id, else runs [action] and answers 204. */
    private static void handle(HttpExchange exchange, BiConsumer<String, String> action) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher installId = INSTALL_ID.matcher(body);
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
            status = 401;
        } else if (!installId.find()) {
            status = 400;
        } else {
            synchronized (stored) {
                action.accept(installId.group(1), body);
            }
            status = 204;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    /** The top-level objects of the first JSON array in [json]. */
    private static List<String> objectsOf(String json) {
        List<String> objects = new ArrayList<>();
        int depth = 0;
        int start = -1;
        boolean inString = false;
        for (int i = json.indexOf('['); i >= 0 && i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}') {
                if (--depth == 0) objects.add(json.substring(start, i + 1));
            } else if (c == ']' && depth == 0) {
                break;
            }
        }
        return objects;
    }
}
