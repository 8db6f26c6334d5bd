// Stand-in for the app's server: station and train search (mtpsq.php, mtptq.php) and the cell
// lookup (geo_fence), answered from stubs/its-data.txt.
// Alone, from the project's root: java stubs/server/its/ItsServer.java PORT
package its;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ItsServer {
    private final List<String[]> rows = new ArrayList<>();
    private final HttpServer http;

    private ItsServer(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/its-data.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mtpsq.php", exchange -> reply(exchange, search("S", query(exchange))));
        http.createContext("/mtptq.php", exchange -> reply(exchange, search("T", query(exchange))));
        http.createContext("/geo_fence", exchange -> reply(exchange, cell(exchange)));
        http.start();
    }

    /** Starts the server on the port, 0 for a free one. */
    public static ItsServer start(int port) throws IOException {
        return new ItsServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static String query(HttpExchange exchange) {
        String raw = exchange.getRequestURI().getRawQuery();
        return raw != null && raw.startsWith("q=") ? URLDecoder.decode(raw.substring(2), StandardCharsets.UTF_8) : "";
    }

    /** The rows of the kind whose code or name contains the text: {name: code, ...}. */
    private String search(String kind, String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        StringBuilder json = new StringBuilder("{");
        for (String[] row : rows) {
            if (row[0].equals(kind) && (row[1].toLowerCase(Locale.ROOT).contains(needle)
                    || row[2].toLowerCase(Locale.ROOT).contains(needle))) {
                json.append(json.length() > 1 ? "," : "").append(quote(row[2])).append(':').append(quote(row[1]));
            }
        }
        return json.append('}').toString();
    }

    /** The position of the cell posted as key=mcc-mnc-lac-cid, or response_code 404. */
    private String cell(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            String key = URLDecoder.decode(pair, StandardCharsets.UTF_8);
            for (String[] row : rows) {
                if (row[0].equals("C") && key.equals("key=" + row[1])) {
                    return "{\"response_code\":200,\"lat\":" + row[2] + ",\"lng\":" + row[3] + "}";
                }
            }
        }
        return "{\"response_code\":404}";
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ItsServer server = start(Integer.parseInt(args[0]));
        System.out.println("ITS stand-in server on 127.0.0.1:" + server.port());
    }
}
