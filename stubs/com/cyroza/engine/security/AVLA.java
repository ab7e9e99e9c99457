// Stand-in for the AVL native scan engine (the Java face of its JNI library), which cannot be had.
// Plain Java, working on its input:
// - the key check stands for the vendor's licence check, which cannot be had: computeToken, checkKey
//   and initEngine always refuse, so the engine never starts in the app;
// - scan looks for its signatures in the file's bytes and in each entry of a ZIP/APK: the standard
//   antivirus test string (EICAR, named "AvTest/EICAR") and the "name=text" lines of the installed
//   signature library;
// - the engine data the real library carries in the app package is written here instead: update
//   configs (channel, and the update address taken from the system property "avl.update.url" when
//   it is set), licence files, the first engine and signature packages and an empty URL rule file;
// - a package is a text file whose first line is "engine <version>" or "siglib <version>";
//   installPackage copies it into place by that line and the versions are read back from it,
//   engine versions shaped "1.0.0 (Build N)" as the updater parses them.
package com.cyroza.engine.security;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AVLA {
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private static final String ENGINE_FILE = "avl/lib/avlm.pkg";
    private static final String SIGLIB_FILE = "avl/sig/siglib.pkg";
    private static final AVLA INSTANCE = new AVLA();
    // Engine state is process-wide, as the native library's is.
    private static volatile String dataDir;

    protected AVLA() {
    }

    public static AVLA getInstance() {
        return INSTANCE;
    }

    public void setAVLLibPath(String dir, String appKey, int sdkInt) {
        dataDir = dir;
    }

    public void setAVLLibPath(String dir, String libFile, String appKey, int sdkInt) {
        dataDir = dir;
    }

    /** 0: no key is accepted. */
    public int computeToken(String packageCodePath, String packageName, String appKey) {
        return 0;
    }

    public int checkKey() {
        return 0;
    }

    public int initEngine() {
        return -1;
    }

    public String getCpuPlatform() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown";
    }

    /**
     * The name of the first signature found in the file or in one of its ZIP entries, else null.
     */
    public String scan(String path, AVLScanOption option) {
        Map<String, String> signatures = new LinkedHashMap<>();
        signatures.put("AvTest/EICAR", EICAR);
        for (String line : packageLines(SIGLIB_FILE)) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                signatures.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            String hit = match(data, signatures);
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                for (ZipEntry e; hit == null && (e = zip.getNextEntry()) != null; ) {
                    hit = match(zip.readAllBytes(), signatures);
                }
            }
            return hit;
        } catch (IOException e) {
            return null;
        }
    }

    public String getEngineVersion() {
        return packageVersion(ENGINE_FILE, "engine");
    }

    public String getSigLibVersion() {
        return packageVersion(SIGLIB_FILE, "siglib");
    }

    /**
     * Copies the package into place by its first line. 1 on success, 0 for a file that is no
     * package or cannot be copied.
     */
    public int installPackage(String packagePath, int mode, String keyPath, String key) {
        String kind = header(new File(packagePath))[0];
        String target = "engine".equals(kind) ? ENGINE_FILE : "siglib".equals(kind) ? SIGLIB_FILE : null;
        if (target == null || dataDir == null) {
            return 0;
        }
        try {
            File to = new File(dataDir, target);
            to.getParentFile().mkdirs();
            Files.copy(new File(packagePath).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public int unzipAvllib(String packageCodePath, String targetDir) {
        return unzipAssetsFile(packageCodePath, "avllib", targetDir, null);
    }

    /**
     * Writes the engine data of assetsDir ("avllib" or "avlbank") into targetDir, leaving out the
     * sub-directories in skipDirs. 0, or -1 when it cannot be written.
     */
    public int unzipAssetsFile(String packageCodePath, String assetsDir, String targetDir, List skipDirs) {
        try {
            for (Map.Entry<String, String> e : assets(assetsDir).entrySet()) {
                boolean skip = false;
                for (Object dir : skipDirs == null ? List.of() : skipDirs) {
                    skip |= e.getKey().startsWith((String) dir);
                }
                if (!skip) {
                    File f = new File(targetDir, e.getKey());
                    f.getParentFile().mkdirs();
                    Files.write(f.toPath(), e.getValue().getBytes(StandardCharsets.UTF_8));
                }
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public String readAssetsFile(String packageCodePath, String assetsDir, String name) {
        return assets(assetsDir).get(name);
    }

    private static Map<String, String> assets(String assetsDir) {
        Map<String, String> files = new LinkedHashMap<>();
        if ("avllib".equals(assetsDir)) {
            files.put("avl/conf/liscense.conf", "stand-in engine\n");
            files.put("avl/conf/update.conf", updateConf("guard"));
            files.put(ENGINE_FILE, "engine 1.0.0 (Build 1)\n");
            files.put(SIGLIB_FILE, "siglib 20240101\n");
        } else if ("avlbank".equals(assetsDir)) {
            files.put("url/conf/liscense.conf", "stand-in engine\n");
            files.put("url/conf/avllib.conf", "1.0.0");
            files.put("url/conf/url.conf", updateConf("guard_url"));
            files.put("url/url.rules", "engine 1.0.0 (Build 1)\nsiglib 20240101\n");
        }
        return files;
    }

    private static String updateConf(String channel) {
        String conf = "channel.update.engine=" + channel + "\nchannel.update.siglib=" + channel + "\n";
        String url = System.getProperty("avl.update.url");
        return url == null ? conf : conf + "url.update.engine=" + url + "\nurl.update.siglib=" + url + "\n";
    }

    private static String match(byte[] data, Map<String, String> signatures) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        for (Map.Entry<String, String> s : signatures.entrySet()) {
            if (text.contains(s.getValue())) {
                return s.getKey();
            }
        }
        return null;
    }

    private static String packageVersion(String name, String kind) {
        String[] h = dataDir == null ? new String[2] : header(new File(dataDir, name));
        return kind.equals(h[0]) ? h[1] : null;
    }

    /**
     * The kind and version from a package's first line; nulls when there is none.
     */
    private static String[] header(File file) {
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line = in.readLine();
            int sp = line == null ? -1 : line.indexOf(' ');
            return sp < 0 ? new String[2] : new String[]{line.substring(0, sp), line.substring(sp + 1).trim()};
        } catch (IOException e) {
            return new String[2];
        }
    }

    private static List<String> packageLines(String name) {
        try {
            List<String> lines = Files.readAllLines(new File(dataDir, name).toPath());
            return lines.subList(Math.min(1, lines.size()), lines.size());
        } catch (IOException | RuntimeException e) {
            return List.of();
        }
    }
}
