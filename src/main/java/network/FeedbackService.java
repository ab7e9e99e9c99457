/*
 * Builds a POST with a JSON body for one of two paths under the base URL and sends it
 * synchronously through one OkHttp client shared by all instances. A submit method only creates a
 * Call, and nothing is sent until execute, which requires a 2xx status, parses the body with Gson
 * into a FeedbackResponse and wraps it in a Response. The body is sent exactly as given, with no
 * encryption here.
 */
package network;

import com.google.gson.Gson;
import com.miui.guardprovider.aiguard.service.FeedbackResponse;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The feedback server's client: posts an encrypted false-positive report as JSON to
 * {@code <baseUrl>feedback/voice} or {@code feedback/video}.
 */
public class FeedbackService {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;

    public FeedbackService(String baseUrl) {
        // The URL is joined by plain concatenation, so the base needs a trailing slash: "api/"
        // gives "api/feedback/voice", but "api" gives "apifeedback/voice".
        this.baseUrl = baseUrl;
    }

    public Call submitVoiceFeedback(String encryptedRequest) {
        return new Call(baseUrl + "feedback/voice", encryptedRequest);
    }

    public Call submitVideoFeedback(String encryptedRequest) {
        return new Call(baseUrl + "feedback/video", encryptedRequest);
    }

    /** A request not yet sent; execute() sends it on the calling thread. */
    public static final class Call {
        private final Request request;

        Call(String url, String body) {
            request = new Request.Builder().url(url).post(RequestBody.create(body, JSON)).build();
        }

        /** Throws when the server cannot be reached or does not answer 2xx. */
        public Response execute() throws IOException {
            // try-with-resources closes the response once the body is read; execute blocks the
            // calling thread until then.
            try (okhttp3.Response response = HTTP.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // A body that is not valid JSON makes Gson throw an unchecked exception rather
                // than an IOException.
                return new Response(new Gson().fromJson(response.body().string(), FeedbackResponse.class));
            }
        }
    }

    public static final class Response {
        private final FeedbackResponse body;

        Response(FeedbackResponse body) {
            this.body = body;
        }

        public FeedbackResponse getBody() {
            return body;
        }
    }
}
