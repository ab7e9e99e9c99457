/*
 * Queries the guard content provider and the virus whitelist through the Robolectric content
 * resolver, checking the engine_info_list rows, sync_scan results for three kinds of file
 * reference, and how a whitelisted MD5 changes a scan. sync_scan blocks until its scan completes
 * while the scan's results go through the main looper, so the query runs on its own thread while
 * the test thread pumps the looper.
 */
package com.miui.guardprovider.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.miui.guardprovider.R;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.utils.FileMd5;
import com.miui.guardprovider.whitelist.WhiteListColumns;

import java.io.FileInputStream;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class GuardProviderTest extends CoreTestBase {

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    /** sync_scan blocks its caller until the scan ends, so it is queried off the main thread. */
    private Cursor syncScan(String file) throws Exception {
        // The file goes in the first selection argument and "false" in the second; projection and
        // sort order are left to the provider.
        FutureTask<Cursor> query = new FutureTask<>(() -> resolver().query(Uri.parse("content://guard/sync_scan"),
                null, null, new String[]{file, "false"}, null));
        new Thread(query).start();
        // await only pumps the looper; get then returns the cursor or rethrows what the query
        // threw, and blocks if the wait ran out first.
        await(query::isDone);
        return query.get();
    }

    @Test
    public void engineInfoListHoldsTheThreeEnginesWithTheirTexts() {
        AntivirusManager.getInstance().setEngineEnable("AVL", false);
        AntivirusManager.getInstance().setEngineEnable("TENCENT", true);
        Cursor c = resolver().query(Uri.parse("content://guard/engine_info_list"), null, null, null, null);
        // One row per engine in the order AVL, TENCENT, Avast; columns 1 to 8 hold the eight
        // entries of that engine's string array in order.
        assertEquals(3, c.getCount());
        String[] names = {"AVL", "TENCENT", "Avast"};
        int[] texts = {R.array.avl_string_info, R.array.tencent_string_info, R.array.avast_string_info};
        // Only TENCENT reports cloud-scan support.
        int[] cloud = {0, 1, 0};
        for (int i = 0; i < 3; i++) {
            c.moveToPosition(i);
            assertEquals(names[i], c.getString(c.getColumnIndex("Name")));
            String[] info = app.getResources().getStringArray(texts[i]);
            for (int j = 0; j < 8; j++) {
                assertEquals(info[j], c.getString(j + 1));
            }
            assertEquals(AntivirusManager.getInstance().getEngineEnable(names[i]) ? 1 : 0, c.getInt(c.getColumnIndex("Enable")));
            assertEquals(cloud[i], c.getInt(c.getColumnIndex("SupportCloud")));
        }
        // TENCENT was enabled above, so its row must show Enable 1 whatever the loop read back
        // from the manager.
        c.moveToPosition(1);
        assertEquals(1, c.getInt(c.getColumnIndex("Enable")));
    }

    @Test
    public void syncScanTakesAPathAFileUriOrAContentUri() throws Exception {
        flagInMiDb();
        Uri shared = Uri.parse("content://some.app/files/flagged");
        // The content URI serves the flagged APK's bytes from a stream, so the provider has to
        // stage them in a file before scanning.
        shadowOf(resolver()).registerInputStream(shared, new FileInputStream(FLAGGED));
        for (String file : new String[]{FLAGGED, "file://" + FLAGGED, shared.toString()}) {
            Cursor c = syncScan(file);
            assertTrue(file, c.moveToFirst());
            assertEquals(AbsEngine.RET_IS_VIRUS, c.getInt(c.getColumnIndex("Type")));
            assertEquals("Test.Flagged", c.getString(c.getColumnIndex("VirusName")));
            assertEquals("Test virus", c.getString(c.getColumnIndex("Description")));
        }
        // the staged copy of the content URI is gone
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void aWhitelistedMd5KeepsTheFileOutOfTheScan() throws Exception {
        flagInMiDb();
        Uri virus = WhiteListColumns.VIRUS_CONTENT_URI;
        // The whitelist is keyed by the file's MD5 digest, not by its path.
        String[] md5 = {FileMd5.getMd5Digest(FLAGGED)};
        ContentValues row = new ContentValues();
        row.put("virus_md5", md5[0]);
        assertNotNull(resolver().insert(virus, row));
        assertEquals(1, resolver().query(virus, null, "virus_md5 = ?", md5, null).getCount());
        // While the MD5 is whitelisted the query returns a null cursor; deleting the row brings
        // the result back.
        assertNull(syncScan(FLAGGED));

        assertEquals(1, resolver().delete(virus, "virus_md5 = ?", md5));
        assertEquals(0, resolver().query(virus, null, "virus_md5 = ?", md5, null).getCount());
        assertNotNull(syncScan(FLAGGED));
    }
}
