// Stand-in for the game server (not rebuilt here): HTTPS on localhost, answering the app.
// config answers config.json beside this file ({server} becomes this server's URL), user answers the
// openid asked for or one made from the login code, stat prints and keeps each stat, apk/<name>
// serves a small APK and photo.png a picture.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer {
    private final HttpsServer server;
    private final File dir;
    /** The config answer; a run may point it at another file. */
    public volatile File config;
    /** Each stat's query, in the order they came. */
    public final List<String> stats = new CopyOnWriteArrayList<>();

    /**
     * Listens on localhost:port (0: any free port) with the PKCS12 key in the system property
     * mz.tls (password changeit), serving the files in the folder of system property mz.stubs.
     */
    public GameServer(int port) throws Exception {
        dir = new File(System.getProperty("mz.stubs", "stubs"), "gameserver");
        config = new File(dir, "config.json");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("mz.tls", "target/tls/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, ending in '/', for CConstant's setting mz.server. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/config")) {
                String body = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
                send(ex, 200, "application/json", body.replace("{server}", url()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/user")) {
                String openid = q.getOrDefault("openid", "");
                String code = q.getOrDefault("code", "");
                if (openid.isEmpty() && code.isEmpty()) {
                    send(ex, 400, "application/json", "{\"error\":\"no code or openid\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (openid.isEmpty()) {
                    openid = "openid-" + code;
                }
                String user = "{\"openid\":\"" + openid + "\",\"nickName\":\"Player " + Math.abs(openid.hashCode() % 10000)
                        + "\",\"photo\":\"" + url() + "photo.png\",\"watch\":0}";
                send(ex, 200, "application/json", user.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stat")) {
                stats.add(ex.getRequestURI().getRawQuery());
                System.out.println("game server stat: " + q);
                send(ex, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/apk/") && path.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk(path.substring(5)));
            } else if (path.equals("/photo.png")) {
                send(ex, 200, "image/png", Files.readAllBytes(new File(dir, "photo.png").toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    /** A small stored zip named after the request, large enough to show download progress. */
    private static byte[] apk(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] body = new byte[64 * 1024];
            new Random(name.hashCode()).nextBytes(body);
            zip.putNextEntry(new ZipEntry("assets/" + name + ".bin"));
            zip.write(body);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
