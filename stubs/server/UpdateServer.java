// Replacement for the app's update server (https://updates.example/version/app.json), which can't be had here.
// Serves GET /version/app.json as {"versionName","updateMsg","apkUrl","isForce"} for the version it was started
// with, apkUrl naming /app.apk on this server, and GET /app.apk as the given package file. Binds 127.0.0.1 only.
// Start: java stubs/server/UpdateServer.java <port> <versionName> <apk file> [update note]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args.length > 3 ? args[3] : "", new File(args[2]));
        System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort() + "/version/app.json");
    }

    public static HttpServer start(int port, String versionName, String note, File apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version/app.json", ex -> {
            String apkUrl = "http://" + ex.getRequestHeaders().getFirst("Host") + "/app.apk";
            String json = "{\"versionName\":" + quote(versionName) + ",\"updateMsg\":" + quote(note)
                    + ",\"apkUrl\":" + quote(apkUrl) + ",\"isForce\":false}";
            send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/app.apk", ex -> {
            if (apk.isFile()) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            else send(ex, 404, "text/plain", "no package".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
