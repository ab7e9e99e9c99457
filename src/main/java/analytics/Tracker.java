/*
 * Keeps an in-memory list of analytics events for the process and writes each one to the Android
 * log as it is recorded. getInstance hands out one shared tracker. track and getEvents synchronize
 * on that tracker, so recording and copying never interleave.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import util.KeyValue;

/**
 * The app's analytics: records each event with its parameters and logs it. Nothing is sent.
 */
public final class Tracker {
    /** One recorded event. */
    public record Event(String name, Map<String, String> params) {
    }

    private static Tracker instance;

    private final Context context;
    private final List<Event> events = new ArrayList<>();

    private Tracker(Context context) {
        this.context = context;
    }

    /** One tracker per application. */
    public static synchronized Tracker getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The contexts are compared by identity, so passing a different application context
        // replaces the tracker and drops every event it held.
        if (instance == null || instance.context != app) {
            instance = new Tracker(app);
        }
        return instance;
    }

    public synchronized void track(String name, KeyValue... params) {
        // A LinkedHashMap keeps the parameters in call order. A repeated key keeps its first
        // position but takes the last value.
        Map<String, String> map = new LinkedHashMap<>();
        for (KeyValue param : params) {
            map.put(param.key(), param.value());
        }
        events.add(new Event(name, map));
        Log.i("Tracker", name + " " + map);
    }

    public synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }
}
