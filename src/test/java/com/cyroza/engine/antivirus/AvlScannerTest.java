/*
 * Runs the scanner under Robolectric after an init that stops at the key check, and checks what
 * still works there: scanning single files and APKs, the package filter file, the threat levels
 * given to virus names, and version comparison. Fixtures are written per test into the cache
 * directory or come from a prebuilt clean APK under target/test-apks, resolved against the working
 * directory. The filter test rewrites and reloads its rules file for each case and deletes and
 * reloads it at the end, so the other tests scan without a filter.
 */
package com.cyroza.engine.antivirus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.cyroza.engine.config.ScanResultUtils;
import com.cyroza.engine.content.AvAppInfo;
import com.cyroza.engine.pkg.PackageConfigLoader;
import com.cyroza.engine.util.VersionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Scanning behind the key check: init stops there (-3), having unpacked the engine's data.
 */
@RunWith(RobolectricTestRunner.class)
public class AvlScannerTest {
    /**
     * The standard anti-virus test string, written as US-ASCII bytes wherever it is used; the
     * scanner reports it as AvTest/EICAR.
     */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private final Context context = RuntimeEnvironment.getApplication();
    private final AvlScanner scanner = AvlScanner.getInstance();

    @Before
    public void initStopsAtKeyCheck() {
        // Runs before each test, so any other return code fails the test before its body starts.
        assertEquals(-3, scanner.init(context));
    }

    @Test
    public void scansTestFileAndCleanApk() throws Exception {
        File eicar = new File(context.getCacheDir(), "eicar.com");
        Files.write(eicar.toPath(), EICAR.getBytes("US-ASCII"));
        AvAppInfo found = scanner.scanApkFile(eicar.getPath());
        assertEquals("AvTest/EICAR", found.getVirusName());
        assertEquals(1, found.getDangerLevel());

        // A clean APK still yields a result, with the package name filled in, a null virus name
        // and level 0.
        AvAppInfo clean = scanner.scanApkFile(new File("target/test-apks/clean.apk").getAbsolutePath());
        assertEquals("com.example.clean", clean.getPackageName());
        assertNull(clean.getVirusName());
        assertEquals(0, clean.getDangerLevel());
    }

    @Test
    public void packageFilterLeavesOutListedPackagesAndLargeFiles() throws Exception {
        // clean.apk with the test string added as an entry.
        File apk = new File(context.getCacheDir(), "infected.apk");
        try (ZipFile in = new ZipFile("target/test-apks/clean.apk");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries are copied by name only, so the new archive holds the same files with
            // default compression settings.
            for (ZipEntry e : java.util.Collections.list(in.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                in.getInputStream(e).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("assets/eicar.txt"));
            out.write(EICAR.getBytes("US-ASCII"));
        }
        File conf = new File(context.getDir("avl", 0), "sdk/conf/pkg");
        conf.getParentFile().mkdirs();
        try {
            // A rules file with only a comment line filters nothing, so the added entry is found.
            assertEquals("AvTest/EICAR", scanWithFilter(conf, "# none\n", apk));
            // Listing the APK's package on any line of the rules skips it, so the scan gives a
            // null name.
            assertNull(scanWithFilter(conf, "com.example.other\ncom.example.clean\n", apk));
            // A max_size one byte below the file's length skips it, and a max_size equal to the
            // length scans it, so the limit is inclusive.
            assertNull(scanWithFilter(conf, "max_size=" + (apk.length() - 1) + "\n", apk));
            assertEquals("AvTest/EICAR", scanWithFilter(conf, "max_size=" + apk.length() + "\n", apk));
        } finally {
            conf.delete();
            // Reloads from the deleted file so later scans run without this test's rules.
            new PackageConfigLoader(context, conf.getPath()).load();
        }
    }

    private String scanWithFilter(File conf, String rules, File apk) throws Exception {
        Files.write(conf.toPath(), rules.getBytes("UTF-8"));
        new PackageConfigLoader(context, conf.getPath()).load();
        // scanApkFile returns a result even for a skipped file, and its virus name is the verdict
        // the test checks.
        return scanner.scanApkFile(apk.getPath()).getVirusName();
    }

    @Test
    public void dangerLevels() {
        // Lower-case trojan and G-Ware give level 1, RiskWare and White give 0, Adware gives 2,
        // and a null name gives 0 rather than throwing.
        assertEquals(1, ScanResultUtils.getThreatLevel("trojan/Android.Agent"));
        assertEquals(1, ScanResultUtils.getThreatLevel("G-Ware/Android.X"));
        assertEquals(0, ScanResultUtils.getThreatLevel("RiskWare/Android.MTracker.a"));
        assertEquals(0, ScanResultUtils.getThreatLevel("White/Android.X"));
        assertEquals(2, ScanResultUtils.getThreatLevel("Adware/Android.X"));
        assertEquals(0, ScanResultUtils.getThreatLevel(null));
    }

    @Test
    public void versionComparison() {
        // Parts compare as numbers, so 2.10 is newer than 2.9, and a missing trailing part counts
        // as 0, so 2.1 equals 2.1.0.
        assertEquals(1, VersionUtils.compare("2.10", "2.9"));
        assertEquals(0, VersionUtils.compare("2.1", "2.1.0"));
        assertEquals(-1, VersionUtils.compare("2.1.1", "2.2.0"));
    }
}
