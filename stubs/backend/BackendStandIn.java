/*
 * Stand-in for the app's backend (the real one is not to be had here), on this machine:
 *   java stubs/backend/BackendStandIn.java PORT
 * It takes the save-position and check-online POSTs at the paths that ApiUtils uses, prints each
 * request, keeps the last body it got for each id and replies {"status":true}, or
 * {"status":false} when the token query is missing or the body has no id. Used as the JVM's HTTP
 * proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), it also answers the public IP service
 * (checkip.amazonaws.com) with the caller's address as text.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStandIn {

    static final String IP_SERVICE_HOST = "checkip.amazonaws.com";
    private static final Pattern TOKEN = Pattern.compile("(?:^|&)token=([^&]+)");
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|-?\\d+)");

    private final HttpServer server;
    /** The last body of each endpoint, by id: "save_time_last_played/42" -> the JSON body. */
    private final Map<String, String> lastBodies = new ConcurrentHashMap<>();

    public BackendStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String lastBody(String endpoint, String id) {
        return lastBodies.get(endpoint + "/" + id);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        if (IP_SERVICE_HOST.equals(exchange.getRequestHeaders().getFirst("Host"))) {
            exchange.getResponseHeaders().set("Connection", "close");
            reply(exchange, 200, exchange.getRemoteAddress().getAddress().getHostAddress() + "\n");
        } else if (exchange.getRequestMethod().equals("POST")
                && (path.equals("/api/save_time_last_played") || path.equals("/api/check_online"))) {
            String query = exchange.getRequestURI().getRawQuery();
            Matcher token = TOKEN.matcher(query == null ? "" : query);
            Matcher id = ID.matcher(body);
            boolean accepted = token.find() && id.find();
            if (accepted) {
                lastBodies.put(path.substring("/api/".length()) + "/" + id.group(1).replace("\"", ""), body);
            }
            reply(exchange, 200, "{\"status\":" + accepted + "}");
        } else {
            reply(exchange, 404, "{\"status\":false}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new BackendStandIn(port);
        System.out.println("backend stand-in on http://127.0.0.1:" + port + "/api/");
    }
}
