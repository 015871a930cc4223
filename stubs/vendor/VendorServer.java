/*
 * Vendor server stand-in: the vendor's web server for https://www.vendor.example and https://vendor.example,
 * on port 443 of this machine (a hosts file maps both names to 127.0.0.1; stubs/vendor/truststore.p12 trusts
 * its certificate, stubs/vendor/server.p12). The licence desk (POST …/licence/activer, …/licence/transferer)
 * always refuses; every other GET answers the file at that path below the folder given at start, or 404.
 * Both URL forms are served: /wp-json/<route> and /index.php?rest_route=/<route>.
 * Run from the project's root (port 443 needs root): java stubs/vendor/VendorServer.java <folder>
 * The tests start it the same way, in a process of its own.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VendorServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/vendor/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        System.out.println("Serveur éditeur sur https://www.vendor.example et https://vendor.example (port 443), dossier " + args[0]);
    }

    private static void answer(HttpExchange exchange, File folder) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if ("/index.php".equals(path) && query != null && query.startsWith("rest_route=")) {
            path = "/wp-json" + URLDecoder.decode(query.substring("rest_route=".length()).split("&")[0], StandardCharsets.UTF_8);
        }
        exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        File file = new File(folder, path);
        if ("POST".equals(method) && (path.endsWith("/licence/activer") || path.endsWith("/licence/transferer"))) {
            send(exchange, 403, "application/json; charset=utf-8",
                    "{\"ok\":false,\"code\":\"licence_refusee\",\"message\":\"Licence refusée par le guichet.\"}".getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(method) && !path.contains("..") && file.isFile()) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
