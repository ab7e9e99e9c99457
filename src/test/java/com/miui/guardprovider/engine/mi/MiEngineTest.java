/*
 * Checks the MI engine's update and scan paths from end to end. Each test writes a virus list to a
 * temporary JSON file, which the update server reads, and calls the engine, and then reads or
 * edits the engine's SQLite database directly. update() and scan() turn the engine's asynchronous
 * listeners into return values by polling through await, which also drains the main looper so that
 * callbacks posted there run. db(), execSql and query open miui_antivirus.db in the app's database
 * directory. setUp allows connections through a system property and builds a new server for each
 * test, and tearDown stops it.
 */
package com.miui.guardprovider.engine.mi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.manager.SecurityService;
import com.miui.guardprovider.obsever.VirusObsever;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import example.guard.api.AntivirusUpdateServer;

/** The MI engine's update and scan against the update server stand-in, served from a data file. */
@RunWith(RobolectricTestRunner.class)
public class MiEngineTest {
    /**
     * The engine signs its requests with this salt. A data file written with any other salt makes
     * the server reject the request, which failedUpdatesLeaveDatabaseUntouched relies on.
     */
    private static final String SALT = "YOUR_SALT_HERE";
    /**
     * The APKs must already be in target/test-apks and signed with the key in test.jks, because
     * certMd5 computes the signer value that every entry carries.
     */
    private static final String FLAGGED = new File("target/test-apks/flagged.apk").getAbsolutePath();
    private static final String CLEAN = new File("target/test-apks/clean.apk").getAbsolutePath();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private AntivirusUpdateServer server;
    /**
     * JUnit builds a new test instance, and so a new engine, for each test, and setUp calls
     * init(null) on it before use.
     */
    private final MiEngine engine = new MiEngine(EngineDesc.MI);

    @Before
    public void setUp() throws Exception {
        // The engine connects only while this property is "true". The last step of
        // failedUpdatesLeaveDatabaseUntouched sets it to "false" and expects a different result
        // code.
        ShadowSystemProperties.override("persist.sys.sc_allow_conn", "true");
        data = tmp.newFile("viruses.json");
        // The server reads the file at this path, so each writeData call changes what the next
        // update receives.
        server = new AntivirusUpdateServer(data);
        engine.init(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void updateStoresGlobalListThenIncrementalChanges() throws Exception {
        // The added and changed versions of all three entries are 1, and the database is empty, so
        // the first update stores the whole list.
        writeData(1, SALT, entry("com.a", 0, "", "A", 1, 1, false), entry("com.b", 0, "", "B", 1, 1, false),
                entry("com.c", 0, "", "C", 1, 1, false));
        // update() returns the type and code from onUpdateFinished as "type,code", and "0,0" is
        // what a successful update gives here.
        assertEquals("0,0", update());
        assertEquals("[com.a=A, com.b=B, com.c=C]", rows());

        // This row did not come from the server. The incremental update that follows keeps it, and
        // the global list at the end removes it.
        execSql("insert into antivirus_db (package, signatures) values ('com.local', 'X')");
        // Data version 2: A was last changed at 1, B is changed at 2, C is marked deleted at 2,
        // and D is both added and changed at 2.
        writeData(2, SALT, entry("com.a", 0, "", "A", 1, 1, false), entry("com.b", 0, "", "B2", 1, 2, false),
                entry("com.c", 0, "", "C", 1, 2, true), entry("com.d", 0, "", "D", 2, 2, false));
        assertEquals("0,0", update());
        // incremental from version 1: B updated, C deleted, D new, the rest kept
        assertEquals("[com.a=A, com.b=B2, com.d=D, com.local=null]", rows());
        // After a successful update the version table holds the data file's version, which is the
        // version the next request asks from.
        assertEquals("[2]", query("select version from antivirus_db_version").toString());

        // with no version stored the client asks for version 0: a global list replaces all rows
        execSql("delete from antivirus_db_version");
        assertEquals("0,0", update());
        // The global list holds only the server's entries. com.c stays absent because it is marked
        // deleted, and the local row is gone.
        assertEquals("[com.a=A, com.b=B2, com.d=D]", rows());
    }

    @Test
    public void failedUpdatesLeaveDatabaseUntouched() throws Exception {
        writeData(1, SALT, entry("com.a", 0, "", "A", 1, 1, false));
        assertEquals("0,0", update());

        // the server answers error_code for a request signed with another salt
        writeData(2, "another salt", entry("com.b", 0, "", "B", 2, 2, false));
        // A rejected request ends with type 2 and code 0, and nothing is written.
        assertEquals("2,0", update());
        assertEquals("[com.a=A]", rows());
        // The stored version stays at 1, so the next successful request would still ask for the
        // changes since version 1.
        assertEquals("[1]", query("select version from antivirus_db_version").toString());

        ShadowSystemProperties.override("persist.sys.sc_allow_conn", "false");
        // With connections off, the type is still 2 but the code becomes 1, so a caller can tell
        // this failure apart from a rejected request.
        assertEquals("2,1", update());
    }

    @Test
    public void scanReportsEntryWithLocaleDescription() throws Exception {
        // The entry has version 0 and an empty md5. scanMatchesVersionAndFileMd5 shows that both
        // of these match the flagged APK.
        writeData(1, SALT, entry("com.example.flagged", 3, "", "Trojan.Test", 1, 1, false));
        assertEquals("0,0", update());

        VirusInfo hit = scan(FLAGGED);
        // entry() always writes type 3, yet the reported level is 2, so the scan converts the
        // stored type into a level rather than passing it through.
        assertEquals("com.example.flagged Trojan.Test 2 true", hit.packageName + " " + hit.virusName
                + " " + hit.virusLevel + " " + hit.isAuthoritative);
        assertEquals("Trojan.Test in en_US", hit.virusDescription);
        // A package with no row gives a VirusInfo whose virusName is null, not a missing result.
        assertNull(scan(CLEAN).virusName);

        Locale locale = Locale.getDefault();
        try {
            // French has its own i18n description. German has none, so the scan falls back to the
            // en_US text.
            Locale.setDefault(Locale.FRANCE);
            assertEquals("Trojan.Test in fr_FR", scan(FLAGGED).virusDescription);
            Locale.setDefault(Locale.GERMANY);
            assertEquals("Trojan.Test in en_US", scan(FLAGGED).virusDescription);
        } finally {
            // The default locale belongs to the whole JVM, so it is restored even when an
            // assertion fails.
            Locale.setDefault(locale);
        }

        // a later row for the same package and signer, here a safe one, does not undo the match
        execSql("insert into antivirus_db (package, version, signatures, md5, type) values ('com.example.flagged', 0, '"
                + certMd5() + "', '', 1)");
        // The added row has the same package and signer but type 1. The result stays Trojan.Test,
        // so the earlier matching row wins.
        assertEquals("Trojan.Test", scan(FLAGGED).virusName);
    }

    @Test
    public void scanMatchesVersionAndFileMd5() throws Exception {
        // md5() returns upper-case hex, the same form entry() writes into the md5 field.
        String fileMd5 = md5(Files.readAllBytes(new File(FLAGGED).toPath()));
        // Each case holds the entry's version, the entry's md5, and whether the flagged APK should
        // then be reported. An md5 other than the file's prevents the match, and version 2 does
        // not match while 0 and 3 do.
        Object[][] cases = {{2, "", false}, {0, "", true}, {3, "00000000000000000000000000000000", false},
                {3, fileMd5, true}};
        for (int i = 0; i < cases.length; i++) {
            // The data version and the changed value are both i + 1, so each round is newer than
            // the stored version and its entry replaces the previous one.
            writeData(i + 1, SALT, entry("com.example.flagged", (int) cases[i][0], (String) cases[i][1], "T", 1, i + 1, false));
            assertEquals("0,0", update());
            assertEquals("case " + i, cases[i][2], scan(FLAGGED).virusName != null);
        }
    }

    @Test
    public void updatesAndScansThroughAntivirusService() throws Exception {
        writeData(1, SALT, entry("com.example.flagged", 3, "", "Trojan.Test", 1, 1, false));
        Intent intent = new Intent("com.miui.guardprovider.action.antivirusservice");
        IAntiVirusServer server = IAntiVirusServer.Stub.asInterface(
                Robolectric.buildService(SecurityService.class, intent).create().get().onBind(intent));
        // Synchronized because the service can deliver callbacks on other threads while await
        // reads the list.
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        VirusObsever observer = new VirusObsever() {
            @Override public void onUpdateItemFinished(UpdateInfo info) { events.add(info.engineName + "=" + info.updateResult); }
            @Override public void onUpdateFinished(int taskId) { events.add("updated"); }
            @Override public void onScanFinish(int taskId, VirusInfo[] infos) { events.add(infos[0].virusName); }
        };

        // AntivirusManager, made once per process, enables MI in the preferences it first sees; each
        // test has new ones
        server.setEngineEnable("MiEngine", true);
        // update returns a task id, and a negative value means the task was refused.
        assertTrue(server.update(observer, new String[] {"MiEngine"}) >= 0);
        await(() -> events.contains("updated"));
        assertTrue(server.startScan(new String[] {FLAGGED}, observer, false) >= 0);
        // Three events are expected: the MiEngine item result, the end of the update, and the
        // scan's first virus name.
        await(() -> events.size() == 3);
        assertEquals("[MiEngine=0, updated, Trojan.Test]", events.toString());
    }

    private String update() {
        // A one-element array lets the anonymous listener hand back its result. It stays null
        // until onUpdateFinished runs, which is what await waits for.
        String[] result = new String[1];
        engine.update(new AbsEngine.OnUpdateListener() {
            @Override public void onCheckStarted() {}
            @Override public void onUpdateStarted() {}
            @Override public void onProgressChanged(int progress) {}
            @Override public void onUpdateFinished(int type, int code) { result[0] = type + "," + code; }
            @Override public void onUpdateCanceled() {}
        });
        await(() -> result[0] != null);
        return result[0];
    }

    private VirusInfo scan(String path) {
        VirusInfo[] result = new VirusInfo[1];
        boolean[] finished = new boolean[1];
        engine.scan(Collections.singletonList(path), new AbsEngine.OnVirusEngineScanListener() {
            @Override public void onScanStarted() {}
            // Only infos[0] of the latest progress call is kept, and the path list holds one file,
            // so this is that file's result.
            @Override public void onScanProgress(int s, int n, int c, VirusInfo[] infos) { result[0] = infos[0]; }
            @Override public void onScanFinished(boolean authoritative) { finished[0] = true; }
            @Override public void onScanCanceled() {}
            @Override public void onCloudScanError(int code, int type) {}
        });
        await(() -> finished[0]);
        return result[0];
    }

    private static void await(BooleanSupplier done) {
        // Waits at most 30 seconds. Each round idles the main looper so that callbacks posted to
        // it run, then sleeps 10 ms. An interrupt ends the test.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void writeData(int version, String salt, String... entries) throws Exception {
        // Overwrites the whole file each time. releaseTime is a fixed number of milliseconds, and
        // entries are joined into the viruses array as given.
        Files.writeString(data.toPath(), "{\"salt\":\"" + salt + "\",\"version\":" + version
                + ",\"releaseTime\":1700000000000,\"viruses\":[" + String.join(",", entries) + "]}");
    }

    private static String entry(String pkg, int version, String md5, String name, int added, int changed,
            boolean deleted) throws Exception {
        // Every entry has type 3 and the test certificate's md5 as its signature. %5$s reuses the
        // virus name, so the descriptions read "<name> in en_US" and "<name> in fr_FR".
        return String.format("{\"packageName\":\"%s\",\"version\":%d,\"signature\":\"%s\",\"md5\":\"%s\",\"type\":3,"
                + "\"virusName\":\"%s\",\"added\":%d,\"changed\":%d,\"deleted\":%b,\"i18n\":{\"en_US\":"
                + "{\"description\":\"%5$s in en_US\"},\"fr_FR\":{\"description\":\"%5$s in fr_FR\"}}}",
                pkg, version, certMd5(), md5, name, added, changed, deleted);
    }

    /** Upper-case hex md5 of the test APKs' signing certificate, as the scanner keys it. */
    private static String certMd5() throws Exception {
        // The keystore password and the certificate alias "test" must match those used to sign the
        // test APKs.
        KeyStore keys = KeyStore.getInstance(new File("target/test-apks/test.jks"), "testpass".toCharArray());
        return md5(keys.getCertificate("test").getEncoded());
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02X writes every byte as two upper-case hex digits, so 0x0a becomes "0A" and a digest
        // always gives 32 characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    private static SQLiteDatabase db() {
        // Opens the same file the engine writes. CREATE_IF_NECESSARY keeps a query from failing
        // before the engine has created the database.
        return SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("miui_antivirus.db")
                .getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    private static void execSql(String sql) {
        try (SQLiteDatabase db = db()) {
            db.execSQL(sql);
        }
    }

    private static List<String> query(String sql) {
        List<String> rows = new ArrayList<>();
        // A one-column result gives each value as is. A two-column result gives "first=second",
        // and a null second column prints as "null", as com.local does.
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getColumnCount() == 1 ? c.getString(0) : c.getString(0) + "=" + c.getString(1));
        }
        return rows;
    }

    private static String rows() {
        // Sorted by package so the string comparisons do not depend on insertion order.
        return query("select package, virus_name from antivirus_db order by package").toString();
    }
}
