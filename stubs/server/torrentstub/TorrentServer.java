/*
 * Stand-in for the torrent service that lists a torrent's files and hands out download links (no such
 * server can be had). Every folder ROOT/<hash>/ is a torrent; its files, sorted by relative path, are
 * the torrent's files.
 *   GET /files/<hash>          200 [{"name": relative path, "size": bytes}, ...]; 404 for an unknown hash
 *   GET /link/<hash>/<index>   200 {"url": "http://127.0.0.1:PORT/data/<hash>/<index>", "cookie": a new token}; 404 when no such file
 *   GET /data/<hash>/<index>   the file's bytes when the Cookie header carries a token issued for that file, else 403
 * Run by hand: java stubs/server/torrentstub/TorrentServer.java ROOT PORT
 */
package torrentstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TorrentServer {
    private final Path root;
    private final HttpServer server;
    /** token -> "hash/index" of the file it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public TorrentServer(Path root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The torrent's files sorted by relative path, or null for an unknown hash. */
    private List<Path> files(String hash) throws IOException {
        Path dir = root.resolve(hash);
        if (!hash.matches("\\w+") || !Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).sorted((a, b) -> relative(dir, a).compareTo(relative(dir, b)))
                    .collect(Collectors.toList());
        }
    }

    private static String relative(Path dir, Path file) {
        return dir.relativize(file).toString().replace(File.separatorChar, '/');
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        List<Path> files = parts.length >= 3 ? files(parts[2]) : null;
        if (files == null) {
            send(exchange, 404, "no such torrent");
        } else if (parts.length == 3 && parts[1].equals("files")) {
            Path dir = root.resolve(parts[2]);
            StringBuilder json = new StringBuilder("[");
            for (Path file : files) {
                json.append(json.length() > 1 ? "," : "").append("{\"name\":").append(quote(relative(dir, file)))
                        .append(",\"size\":").append(Files.size(file)).append('}');
            }
            send(exchange, 200, json.append(']').toString());
        } else if (parts.length == 4 && parts[3].matches("\\d{1,9}") && Integer.parseInt(parts[3]) < files.size()) {
            String key = parts[2] + "/" + parts[3];
            if (parts[1].equals("link")) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, key);
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data/" + key;
                send(exchange, 200, "{\"url\":" + quote(url) + ",\"cookie\":" + quote("token=" + token) + "}");
            } else if (parts[1].equals("data") && key.equals(tokens.get(cookieToken(exchange)))) {
                byte[] bytes = Files.readAllBytes(files.get(Integer.parseInt(parts[3])));
                exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
            } else if (parts[1].equals("data")) {
                send(exchange, 403, "no token for this file");
            } else {
                send(exchange, 404, "not found");
            }
        } else {
            send(exchange, 404, "no such file");
        }
    }

    private static String cookieToken(HttpExchange exchange) {
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("token=")) {
                    return cookie.trim().substring("token=".length());
                }
            }
        }
        return "";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TorrentServer server = new TorrentServer(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("torrent service stand-in on http://127.0.0.1:" + server.start() + "/ serving " + args[0]);
    }
}
