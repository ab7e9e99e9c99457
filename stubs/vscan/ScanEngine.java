/*
 * Stand-in for the third-party scan engine that AvastEngine drives (outside code that cannot be
 * had). The code does not name the engine's own package, so the name vscan is chosen here; the API
 * is only what AvastEngine calls. It knows one signature, the standard antivirus test file (the
 * EICAR test string, optionally followed by whitespace, 128 bytes at most), and finds nothing in
 * other files; it reports the test file as a trojan. Its definitions ship with it, so an update
 * with the network allowed finds nothing newer.
 */
package vscan;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ScanEngine {
    public static final String VERSION = "1.0.0";

    // threat types of a Detection
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_ADWARE = 1;
    public static final int TYPE_CRYPTOR = 2;
    public static final int TYPE_DROPPER = 3;
    public static final int TYPE_EXPLOIT = 4;
    public static final int TYPE_HEURISTIC = 5;
    public static final int TYPE_JOKE = 6;
    public static final int TYPE_PUP = 7;
    public static final int TYPE_ROOTKIT = 8;
    public static final int TYPE_SPYWARE = 9;
    public static final int TYPE_SUSPICIOUS = 10;
    public static final int TYPE_TOOL = 11;
    public static final int TYPE_TROJAN = 12;
    public static final int TYPE_WORM = 13;

    // update results
    public static final int UPDATE_UP_TO_DATE = 0;
    public static final int UPDATE_NO_NETWORK = 1;

    private static final byte[] TEST_SIGNATURE = ("X5O!P%@AP[4\\PZX54(P^)7CC)7}$"
            + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*").getBytes(StandardCharsets.US_ASCII);
    private static final int TEST_FILE_MAX = 128;

    public static class Detection {
        public final String name;
        public final int type;

        Detection(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Returns the threat found in the file, or null when it is clean. */
    public Detection scan(String path) throws IOException {
        byte[] head = new byte[TEST_FILE_MAX + 1];
        int len = 0;
        try (InputStream in = new FileInputStream(path)) {
            for (int n; len < head.length && (n = in.read(head, len, head.length - len)) > 0; ) {
                len += n;
            }
        }
        if (len < TEST_SIGNATURE.length || len > TEST_FILE_MAX) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            boolean match = i < TEST_SIGNATURE.length ? head[i] == TEST_SIGNATURE[i]
                    : Character.isWhitespace(head[i]);
            if (!match) {
                return null;
            }
        }
        return new Detection("EICAR-Test-File", TYPE_TROJAN);
    }

    /** Looks for newer definitions; the ones shipped are the newest there are. */
    public int checkUpdate(boolean allowNetwork) {
        return allowNetwork ? UPDATE_UP_TO_DATE : UPDATE_NO_NETWORK;
    }

    public int update(boolean allowNetwork) {
        return checkUpdate(allowNetwork);
    }
}
