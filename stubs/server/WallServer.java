// Replacement for the wallpaper servers (the list API, the category table and the image hosts), which
// can't be had here. Serves from its own data folder (stubs/server/wall): /api/index.php?act=list
// filtered by cid, subcid and screen from wallpapers.tsv, and every other path as a file
// (api/table.json, img/*.png, video/*.mp4). Binds 127.0.0.1 only.
// Start: java stubs/server/WallServer.java [port, default 8080] [data folder, default stubs/server/wall]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/wall");
        HttpServer server = start(port, data);
        System.out.println("wallpaper server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Binds 127.0.0.1 (port 0 takes a free one) and serves data. */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/api/index.php")) {
                    list(exchange, data);
                    return;
                }
                Path file = data.resolve(path.substring(1)).normalize();
                if (!file.startsWith(data.normalize()) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String type = path.endsWith(".png") ? "image/png" : path.endsWith(".json") ? "application/json" : "application/octet-stream";
                send(exchange, 200, type, Files.readAllBytes(file));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The wallpapers of wallpapers.tsv whose cid, sub_cid and screen_type match the given filters. */
    private static void list(HttpExchange exchange, Path data) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (!"list".equals(query.get("act"))) {
            send(exchange, 200, "application/json", "{\"code\":400,\"data\":[]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder json = new StringBuilder("{\"code\":200,\"data\":[");
        List<String> lines = Files.readAllLines(data.resolve("wallpapers.tsv"), StandardCharsets.UTF_8);
        String[] names = lines.get(0).split("\t");
        boolean first = true;
        for (String line : lines.subList(1, lines.size())) {
            // id, cid, sub_cid, screen_type, title, image, then optional media_type, video_url, thumb_url,
            // original_url, duration (a video: image is its still)
            String[] f = line.split("\t");
            if (f.length < 6 || !matches(query.get("cid"), f[1]) || !matches(query.get("subcid"), f[2])
                    || !matches(query.get("screen"), f[3])) {
                continue;
            }
            // width and height from the PNG's header
            ByteBuffer png = ByteBuffer.wrap(Files.readAllBytes(data.resolve(f[5])));
            int width = png.getInt(16), height = png.getInt(20);
            json.append(first ? "" : ",").append("{\"id\":").append(f[0]).append(",\"cid\":").append(f[1])
                    .append(",\"sub_cid\":").append(f[2]).append(",\"screen_type\":").append(f[3])
                    .append(",\"title\":\"").append(f[4].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"image_url\":\"").append(f[5]).append('"')
                    .append(",\"width\":").append(width).append(",\"height\":").append(height)
                    .append(",\"thumb_width\":").append(width).append(",\"thumb_height\":").append(height);
            // the optional columns that are filled, under their header names
            for (int i = 6; i < f.length && i < names.length; i++) {
                if (f[i].isEmpty()) continue;
                json.append(",\"").append(names[i]).append("\":")
                        .append(f[i].matches("\\d+") ? f[i] : "\"" + f[i] + "\"");
            }
            json.append('}');
            first = false;
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.equals(value);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
