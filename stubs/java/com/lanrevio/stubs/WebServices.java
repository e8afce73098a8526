// Stand-in for the app's three web services (updates.example, datasheets.example, tally-rules.example):
// one HTTPS server on 127.0.0.1:443 that serves the files under stubs/web/<host>/<path>. The query string
// is ignored and a path ending in "/" serves index.json. The JVM reaches it through -Djdk.net.hosts.file
// (stubs/hosts) and trusts it through -Djavax.net.ssl.trustStore (the keystore made at build time).
package com.lanrevio.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WebServices {
    private static HttpsServer server;

    private WebServices() {}

    /** Starts the server once per JVM; later calls return at once. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stub.keystore", "target/stub-tls.jks")), password);
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        Path root = Path.of(System.getProperty("stub.web", "stubs/web")).toAbsolutePath().normalize();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address", "127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(host + (path.endsWith("/") ? path + "index.json" : path)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : ("No stand-in file for " + host + path).getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        https.start();
        server = https;
    }
}
