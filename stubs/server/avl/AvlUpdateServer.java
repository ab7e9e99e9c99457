// Stand-in for the AVL update server, which cannot be had: an HTTP server on this machine
// (127.0.0.1) serving, per update channel, the engine and signature-library update configs the
// SDK's EngineUpdater reads and the packages they point to, with their size and md5. The SDK finds
// it through its update configs, whose address the AVLA stand-in takes from the system property
// "avl.update.url" (see url()). Start it from a test with start(0), or with main() for a run.
package server.avl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Paths, as the SDK's EngineConfig builds them:
 * /avl_antiy/{channel}/engine_m/{cpu}/{build}.conf (or engine/...): the engine config;
 * /avl_antiy/{channel}/siglib/{version}.conf: the signature-library config;
 * /files/{channel}/{engine|siglib}.pkg: the package itself.
 * A config says is_new=1 when the version asked about is the latest published, else is_new=0 with
 * version, real_update_url, file_size, file_md5 (and file_type for the library). Packages are text
 * whose first line is "engine <version (Build N)>" or "siglib <version>".
 */
public final class AvlUpdateServer {
    private final HttpServer http;
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    /** When not 200, every request is answered with this status and no body. */
    public volatile int status = 200;
    /** Answer configs with an empty body. */
    public volatile boolean emptyConfig;
    /** Give a wrong file_md5 in configs. */
    public volatile boolean badMd5;
    /** Wait this long before answering each request. */
    public volatile long delayMillis;

    private AvlUpdateServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static AvlUpdateServer start(int port) throws IOException {
        AvlUpdateServer server = new AvlUpdateServer(port);
        server.http.start();
        return server;
    }

    /**
     * The update address to set as "avl.update.url", e.g. "http://127.0.0.1:8735/".
     */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Makes the package the latest of its kind (by its first line) on the channel.
     */
    public void publish(String channel, String pkg) {
        packages.put(channel + "/" + pkg.substring(0, pkg.indexOf(' ')), pkg.getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String[] p = ex.getRequestURI().getPath().split("/");
        byte[] body = null;
        if (status != 200) {
            ex.sendResponseHeaders(status, -1);
            ex.close();
            return;
        }
        if (p.length == 4 && p[1].equals("files")) {
            body = packages.get(p[2] + "/" + p[3].replace(".pkg", ""));
        } else if (p.length >= 5 && p[1].equals("avl_antiy") && p[p.length - 1].endsWith(".conf")) {
            String kind = p[3].equals("siglib") ? "siglib" : "engine";
            String asked = p[p.length - 1].replace(".conf", "");
            body = config(p[2], kind, asked, "http://" + ex.getRequestHeaders().getFirst("Host") + "/");
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /**
     * Null when nothing of the kind is published on the channel.
     */
    private byte[] config(String channel, String kind, String asked, String base) {
        byte[] pkg = packages.get(channel + "/" + kind);
        if (pkg == null) {
            return null;
        }
        if (emptyConfig) {
            return new byte[0];
        }
        String text = new String(pkg, StandardCharsets.UTF_8);
        String version = text.substring(text.indexOf(' ') + 1, (text + "\n").indexOf('\n')).trim();
        // The engine is asked about by build number, the library by its version.
        String latest = kind.equals("engine") ? version.replaceAll(".*\\(Build (\\d+)\\).*", "$1") : version;
        if (asked.equals(latest)) {
            return "is_new=1\n".getBytes(StandardCharsets.UTF_8);
        }
        String conf = "is_new=0\nversion=" + version + "\nreal_update_url=" + base + "files/" + channel + "/" + kind
                + ".pkg\nfile_size=" + pkg.length + "\nfile_md5=" + md5(badMd5 ? new byte[1] : pkg) + "\n"
                + (kind.equals("siglib") ? "file_type=zip\n" : "");
        return conf.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serves newer packages on the channels the stand-in engine's configs name ("guard" for the
     * scan engine, "guard_url" for the URL engine), on the port given (8735 without one).
     */
    public static void main(String[] args) throws IOException {
        AvlUpdateServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8735);
        server.publish("guard", "engine 1.0.1 (Build 2)\n");
        server.publish("guard", "siglib 20250101\nTrojan/Test.Marker=avl-test-marker\n");
        server.publish("guard_url", "engine 1.0.1 (Build 2)\n");
        server.publish("guard_url", "siglib 20250101\nphish.test 2\nads.test 1\n");
        System.out.println("AVL update server at " + server.url() + " (start the app with -Davl.update.url=" + server.url() + ")");
    }
}
