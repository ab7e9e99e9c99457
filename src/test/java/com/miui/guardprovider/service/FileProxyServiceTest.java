/*
 * Drives FileProxyService through its in-process IFileProxy binder against a temporary
 * external-storage folder and the app's cache dir. Tests cover listing and deleting files, passing
 * paths from a content provider's cursor to a callback, reading an APK's package info, listing
 * empty folders outside the FileExplorer whitelist, and reporting storage sizes. The whitelist
 * lives in a FileExplorerProvider that whitelist() registers on demand, and sizes come from
 * ShadowStatFs stats registered per path. Each test binds a fresh service in setUp, while the
 * external folder is created once and shared.
 */
package com.miui.guardprovider.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import miui.provider.FileExplorer;
import miui.provider.FileExplorerProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class FileProxyServiceTest {
    // EmptyDirCleaner keeps the storage path in a static and counts depth from "/": one shallow folder per run
    private static File sExternal;
    private IFileProxy mProxy;
    private File mDir;

    @Before
    public void setUp() throws Exception {
        // Reused across tests so every test points the shadow environment at the same folder.
        if (sExternal == null) {
            sExternal = Files.createTempDirectory("ext").toFile();
        }
        // Set before the service is created, so the service and its helpers read the temp folder
        // as external storage.
        ShadowEnvironment.setExternalStorageDirectory(sExternal.toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileProxyService.class);
        mProxy = IFileProxy.Stub.asInterface(
                Robolectric.buildService(FileProxyService.class, intent).create().get().onBind(intent));
        // Only a path here; tests create the tree themselves, and listsAndDeletesFiles deletes it.
        mDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
    }

    /**
     * Creates missing parent folders first; createNewFile leaves an existing file as it is.
     */
    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    private static void whitelist(String... paths) {
        // Registers the provider under FileExplorer.AUTHORITY so the inserts below and the
        // service's own queries reach it.
        Robolectric.setupContentProvider(FileExplorerProvider.class, FileExplorer.AUTHORITY);
        for (String path : paths) {
            ContentValues values = new ContentValues();
            values.put(FileExplorer.WhiteListColumns.PATH, path);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(FileExplorer.WhiteListColumns.CONTENT_URI, values);
        }
    }

    @Test
    public void listsAndDeletesFiles() throws Exception {
        File a = file(mDir, "a.txt");
        File b = file(mDir, "sub/b.txt");
        ProxyFileInfo info = mProxy.getFileInfo(mDir.getPath());
        assertTrue(info.isDirectory());
        TreeSet<String> paths = new TreeSet<>();
        // Listing is one level deep: mDir yields a.txt and the sub folder, not b.txt inside it.
        for (ProxyFileInfo child : mProxy.getFileListByInfo(info)) {
            paths.add(child.getPath());
        }
        assertEquals(new TreeSet<>(Arrays.asList(a.getPath(), b.getParent())), paths);
        assertEquals(b.getPath(), mProxy.getFileListByPath(b.getParent())[0].getPath());

        assertTrue(mProxy.deleteFileByInfo(mProxy.getFileInfo(a.getPath())));
        assertFalse(a.exists());
        assertTrue(mProxy.deleteFileByPath(mDir.getPath()));
        assertFalse(mDir.exists());

        // An empty path and a path that no longer exists both give null, and deleting a missing
        // path returns false.
        assertNull(mProxy.getFileInfo(""));
        assertNull(mProxy.getFileInfo(mDir.getPath()));
        assertNull(mProxy.getFileListByPath(mDir.getPath()));
        assertFalse(mProxy.deleteFileByPath(mDir.getPath()));
    }

    @Test
    public void scansFilesByUriUntilCallbackStops() throws Exception {
        // The whitelist holds a, a path that doesn't exist, b and c in insertion order, so sorting
        // by _id feeds the paths in that order.
        whitelist(file(mDir, "a").getPath(), new File(mDir, "missing").getPath(),
                file(mDir, "b").getPath(), file(mDir, "c").getPath());
        final List<String> events = new ArrayList<>();
        IFileScanCallback callback = new IFileScanCallback.Stub() {
            public void onScanStart() { events.add("start"); }
            // Returning true stops the scan: after b is reported, c is never offered, and the
            // missing path is skipped without a callback.
            public boolean onFindFile(ProxyFileInfo info) {
                String name = new File(info.getPath()).getName();
                events.add(name);
                return name.equals("b");
            }
            public void onScanFinish() { events.add("finish"); }
            public void onError() { events.add("error"); }
        };
        String[] projection = {FileExplorer.WhiteListColumns.PATH};
        mProxy.scanFilesByUri(callback, FileExplorer.WhiteListColumns.CONTENT_URI, projection, null, null, "_id");
        // An authority with no provider yields onError alone, with no start or finish.
        mProxy.scanFilesByUri(callback, Uri.parse("content://nowhere/files"), projection, null, null, null);
        assertEquals(Arrays.asList("start", "a", "b", "finish", "error"), events);
    }

    @Test
    public void readsPackageInfoOfApk() throws Exception {
        ProxyPackageInfo info = mProxy.getPackageInfo(new File("target/test-apks/clean.apk").getAbsolutePath());
        assertEquals("com.example.clean", info.getPackageName());
        assertEquals(1, info.getVersionCode());
        assertEquals("clean", info.getLabel());
    }

    // EmptyDirCleaner: only the topmost empty folder of a tree, empty folders inside a folder holding a
    // file, and no whitelisted folder nor a folder on the way to one (case ignored)
    @Test
    public void listsEmptyDirsExceptWhitelisted() throws Exception {
        // Whitelisted paths are relative to the storage root. Worked through: empty/nested reports
        // only empty, the topmost; full holds x.txt, so only full/hollow; kept matches /Kept
        // despite case; parent/child is whitelisted and parent lies on the way to it; so just
        // empty and full/hollow remain.
        whitelist("/Kept", "/parent/child");
        file(sExternal, "file.txt");
        file(sExternal, "full/x.txt");
        for (String dir : new String[] {"empty/nested", "full/hollow", "kept", "parent/child"}) {
            new File(sExternal, dir).mkdirs();
        }
        assertEquals(new TreeSet<>(Arrays.asList(sExternal + "/empty", sExternal + "/full/hollow")),
                new TreeSet<>(mProxy.getEmptyDirList()));
        // Removes everything built here, the storage folder included, so it doesn't show in other
        // tests' listings.
        mProxy.deleteFileByPath(sExternal.getPath());
    }

    @Test
    public void reportsStorageSizesAndPath() throws Exception {
        // Before the storage state is set to mounted, the external total is 0.
        assertEquals(0, mProxy.getExternalStorageDirectoryTotalSize());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes total, free and available block counts; the proxy reports counts
        // times ShadowStatFs.BLOCK_SIZE, so 100 blocks give the external total and 10 the
        // available size, and the free count isn't asserted.
        ShadowStatFs.registerStats(sExternal, 100, 20, 10);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 50, 5, 4);
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, mProxy.getExternalStorageDirectoryTotalSize());
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, mProxy.getExternalStorageDirectoryAvailableSize());
        assertEquals(50L * ShadowStatFs.BLOCK_SIZE, mProxy.getInternalStorageDirectoryTotalSize());
        assertEquals(4L * ShadowStatFs.BLOCK_SIZE, mProxy.getInternalStorageDirectoryAvailableSize());
        assertEquals(sExternal.getPath(), mProxy.getExternalStorageDirectoryPath());
    }
}
