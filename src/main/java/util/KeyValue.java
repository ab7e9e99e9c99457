package util;

/** One parameter of an analytics event. */
public record KeyValue(String key, String value) {
}
