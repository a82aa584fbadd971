// Stand-in for the two catalog servers that the app fetches from (stickers.example, catalog.example),
// which can't be had here. An HTTPS server on 127.0.0.1:443 that builds each catalog from the packs
// in stubs/catalog/packs.json, serves each sticker file under its pack's referencia and serves
// referencia + zip as a zip of that pack's stickers, made on request. The app reaches it under the
// catalog's names through the JVM settings in surefire's argLine (hosts file, trust store).
package com.midatec.whatsappstickers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CatalogServer {
    private static final Path DATA = Paths.get("stubs/catalog");
    private static HttpsServer server;

    /** Starts the server once for the JVM; one already listening on the port is the same server. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("tls.dir") + "/server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", CatalogServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/packs/";
            JsonObject packs = JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve("packs.json")), StandardCharsets.UTF_8)).getAsJsonObject();
            if (path.equals("/api.php") && query != null && query.startsWith("l=")) {
                catalog(exchange, packs.get("stickers-" + query.substring(2)), base);
            } else if (path.equals("/api.json")) {
                catalog(exchange, packs.get("memes"), base);
            } else if (path.startsWith("/packs/")) {
                String[] parts = path.substring(7).split("/");
                JsonObject pack = parts.length == 2 ? find(packs, parts[0]) : null;
                if (pack == null) {
                    send(exchange, 404, new byte[0]);
                } else if (parts[1].equals(parts[0] + ".zip")) {
                    send(exchange, 200, zip(pack));
                } else if (pack.getAsJsonArray("stickers").contains(new JsonPrimitive(parts[1]))) {
                    send(exchange, 200, Files.readAllBytes(DATA.resolve("stickers").resolve(parts[1])));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** A catalog is the language's packs, each with the referencia and zip that lead back here. */
    private static void catalog(HttpExchange exchange, JsonElement packs, String base) throws IOException {
        if (packs == null) {
            send(exchange, 404, "no catalog for that language".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray catalog = new JsonArray();
        for (JsonElement element : packs.getAsJsonArray()) {
            JsonObject pack = element.getAsJsonObject().deepCopy();
            String identifier = pack.get("identifier").getAsString();
            pack.addProperty("referencia", base + identifier + "/");
            pack.addProperty("zip", identifier + ".zip");
            catalog.add(pack);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, catalog.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject find(JsonObject packs, String identifier) {
        for (String language : packs.keySet()) {
            for (JsonElement pack : packs.getAsJsonArray(language)) {
                if (pack.getAsJsonObject().get("identifier").getAsString().equals(identifier)) return pack.getAsJsonObject();
            }
        }
        return null;
    }

    private static byte[] zip(JsonObject pack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (JsonElement sticker : pack.getAsJsonArray("stickers")) {
                zip.putNextEntry(new ZipEntry(sticker.getAsString()));
                zip.write(Files.readAllBytes(DATA.resolve("stickers").resolve(sticker.getAsString())));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
