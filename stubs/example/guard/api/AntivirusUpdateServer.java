/*
 * Stand-in for the MI engine's virus-database update server (AntivirusImpl.UPDATE_URL, host
 * api.guard.example), outside code that cannot be had. It answers POST /antivirus/viruses over
 * HTTPS on port 443 of the address the host name resolves to: the JVM's hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) points it at this machine, and the server's key comes from
 * the JSSE key store (-Djavax.net.ssl.keyStore), made at build time by build/server-tls.sh.
 *
 * Its virus list is a JSON data file, read again on every request (viruses.json here is a sample):
 *   {"salt": "...", "version": 2, "releaseTime": <ms>, "viruses": [entry, ...]}
 * An entry holds the fields the client stores (packageName, version, signature, md5, type,
 * virusName, i18n {locale: {description, advice}}) and its history: "added", the database version
 * it came in; "changed", the version of its last change (default: added); "deleted": true once it
 * is withdrawn (it stays in the file so that incremental answers can name it).
 *
 * The request is the form NetworkApiHelper posts: version, updateType ("global" or "incremental")
 * and sign (NetworkApiHelper.sign with the file's salt). Version 0 or "global" gets every entry
 * not deleted; otherwise the entries changed after the client's version, each with status new,
 * updated or deleted. A bad request gets {"error_code": 1}, a wrong signature {"error_code": 2},
 * both with HTTP 200 (the client reads error_code from the body).
 */
package example.guard.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miui.guardprovider.engine.mi.antivirus.NetworkApiHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class AntivirusUpdateServer {
    public static final String HOST = "api.guard.example";
    public static final String PATH = "/antivirus/viruses";
    public static final int ERROR_BAD_REQUEST = 1;
    public static final int ERROR_BAD_SIGNATURE = 2;

    private final File mData;
    private final HttpsServer mServer;

    /** Starts serving the given data file; stop() ends it. */
    public AntivirusUpdateServer(File data) throws Exception {
        mData = data;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Argument: the data file (default: the sample beside this file). */
    public static void main(String[] args) throws Exception {
        new AntivirusUpdateServer(new File(args.length > 0 ? args[0] : "stubs/example/guard/api/viruses.json"));
        System.out.println("Serving https://" + HOST + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = answer(exchange).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(HttpExchange exchange) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(mData.toPath())).getAsJsonObject();
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String sign = form.remove("sign");
        String updateType = form.get("updateType");
        int version;
        try {
            version = Integer.parseInt(form.get("version"));
        } catch (NumberFormatException e) {
            return error(ERROR_BAD_REQUEST);
        }
        if (!"POST".equals(exchange.getRequestMethod()) || version < 0 || sign == null
                || !("global".equals(updateType) || "incremental".equals(updateType))) {
            return error(ERROR_BAD_REQUEST);
        }
        if (!sign.equals(NetworkApiHelper.sign(form, data.get("salt").getAsString()))) {
            return error(ERROR_BAD_SIGNATURE);
        }

        boolean global = version == 0 || "global".equals(updateType);
        JsonArray viruses = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("viruses")) {
            JsonObject entry = element.getAsJsonObject().deepCopy();
            int added = entry.remove("added").getAsInt();
            JsonElement changed = entry.remove("changed");
            JsonElement deleted = entry.remove("deleted");
            boolean isDeleted = deleted != null && deleted.getAsBoolean();
            if (global ? isDeleted : (changed == null ? added : changed.getAsInt()) <= version) {
                continue;
            }
            if (!global) {
                entry.addProperty("status", isDeleted ? "deleted" : added > version ? "new" : "updated");
            }
            viruses.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("version", data.get("version"));
        answer.add("releaseTime", data.get("releaseTime"));
        answer.addProperty("updateType", global ? "global" : "incremental");
        answer.add("viruses", viruses);
        return answer;
    }

    private static JsonObject error(int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_code", code);
        return answer;
    }
}
