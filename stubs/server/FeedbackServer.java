/*
 * Stand-in for the AI guard's feedback backend (a server that cannot be had): takes the encrypted
 * voice and video false-positive reports on this machine, keeps each one it receives and answers
 * with a FeedbackResponse. Start it from a test with start(0), or on its own with main([port]); the
 * app reaches it through the setting AiGuardServices.FEEDBACK_URL.
 */
package server;

import com.google.gson.Gson;
import com.miui.guardprovider.aiguard.service.FeedbackResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FeedbackServer {
    /** One report as received: its kind ("voice" or "video", from the path) and its body. */
    public record Feedback(String kind, String body) {
    }

    private final HttpServer http;
    private final List<Feedback> received = new ArrayList<>();

    private FeedbackServer(HttpServer http) {
        this.http = http;
    }

    public static FeedbackServer start(int port) throws IOException {
        FeedbackServer server = new FeedbackServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/feedback/", server::handle);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized List<Feedback> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String kind = exchange.getRequestURI().getPath().substring("/feedback/".length());
        FeedbackResponse answer;
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || !(kind.equals("voice") || kind.equals("video"))) {
            status = 404;
            answer = new FeedbackResponse(404, "unknown request", false);
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                received.add(new Feedback(kind, body));
            }
            status = 200;
            answer = new FeedbackResponse(0, "success", true);
        }
        byte[] out = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        FeedbackServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("feedback server at " + server.url());
    }
}
