// Stand-in for the share-link parse API (https://api.douyin.wtf/api?url=...), which can't be had here.
// Answers GET /api?url=<link> in the reply shape ParseHelper reads, built from the link: "title" is the link's
// last path segment; an album link (photo, note or album in it) gets "image_list" = [link], any other link
// "nwm_video_url" = link. A request without an http(s) link gets 400 {"status":"failed"}. Binds 127.0.0.1 only.
// Start: java stubs/server/ParseServer.java <port>, then run with -Dparse.api=http://127.0.0.1:<port>/api?url=
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ParseServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("parse service on http://127.0.0.1:" + server.getAddress().getPort() + "/api?url=");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String link = query != null && query.startsWith("url=")
                    ? URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8) : "";
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                send(ex, 400, "{\"status\":\"failed\"}");
                return;
            }
            String[] parts = link.replaceFirst("[?#].*", "").split("/");
            String title = parts.length > 3 ? parts[parts.length - 1] : "";
            boolean album = link.contains("photo") || link.contains("note") || link.contains("album");
            send(ex, 200, "{\"title\":" + quote(title) + (album ? ",\"image_list\":[" : ",\"nwm_video_url\":")
                    + quote(link) + (album ? "]}" : "}"));
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
