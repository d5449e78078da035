/*
 * Stand-in for the company's MetaClean dashboard server, which cannot be had here.
 * Run: java stubs/DashboardServer.java PORT FOLDER   (listens on 127.0.0.1 only)
 * Under /api/metacleanapp it does the real work for the calls the program makes:
 *   GET  /api/metacleanapp?computerName=...              a licence registration: answers "correcto"
 *   POST /api/metacleanapp/metadata?fileName=...         keeps the sent metadata file in FOLDER/metadata/
 *   GET  /api/metacleanapp/version?product=P             the newest version among FOLDER/P-VERSION.jar
 *   GET  /api/metacleanapp/download?product=P&version=V  the bytes of FOLDER/P-V.jar
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public class DashboardServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/metacleanapp", exchange -> {
            try {
                handle(exchange, folder);
            } catch (RuntimeException e) {
                answer(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Dashboard stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api/metacleanapp, folder " + folder.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.endsWith("/metadata") && exchange.getRequestMethod().equals("POST")) {
            Path metadata = Files.createDirectories(folder.resolve("metadata"));
            String name = Paths.get(query.getOrDefault("fileName", "metadata.log")).getFileName().toString();
            Files.write(metadata.resolve(System.currentTimeMillis() + "_" + query.getOrDefault("computerName", "unknown") + "_" + name), exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "correcto".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/version")) {
            String product = query.getOrDefault("product", "MetaCleanCL") + "-";
            try (Stream<Path> files = Files.list(folder)) {
                String newest = files.map(file -> file.getFileName().toString()).filter(name -> name.startsWith(product) && name.endsWith(".jar"))
                        .map(name -> name.substring(product.length(), name.length() - 4)).max(Comparator.comparing(DashboardServer::sortable)).orElse("");
                answer(exchange, 200, newest.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path.endsWith("/download")) {
            Path jar = folder.resolve(Paths.get(query.getOrDefault("product", "MetaCleanCL") + "-" + query.get("version") + ".jar").getFileName());
            answer(exchange, Files.isRegularFile(jar) ? 200 : 404, Files.isRegularFile(jar) ? Files.readAllBytes(jar) : new byte[0]);
        } else {
            answer(exchange, 200, "correcto".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A version as text that sorts as its numbers do. */
    private static String sortable(String version) {
        StringBuilder key = new StringBuilder();
        for (String part : version.split("\\.")) {
            key.append(String.format("%10s", part)).append('.');
        }
        return key.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
