/*
 * Plays each client of the app once, in sequence, and prints every answer. It covers the antivirus
 * binder (engine list, enabling, version, an asynchronous scan), the guard content provider
 * (engine_info_list and sync_scan), the URL-scan binder, the file proxy, and two activities whose
 * visible dialog texts are dumped. Nothing is asserted, so a problem shows only as an exception or
 * a missing answer in the output. Every asynchronous result is collected by pumping the main
 * looper in await.
 */
package com.miui.guardprovider.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.guardprovider.aiguard.AlertActivity;
import com.miui.guardprovider.aiguard.PermissionRequestActivity;
import com.miui.guardprovider.aidl.IAntiVirusServer;
import com.miui.guardprovider.aidl.IURLScanServer;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.manager.SecurityService;
import com.miui.guardprovider.obsever.VirusObsever;
import com.miui.guardprovider.service.FileProxyService;
import com.miui.guardprovider.service.IFileProxy;
import com.miui.guardprovider.service.ProxyFileInfo;
import com.miui.guardprovider.service.ProxyPackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The app's start (README, "Start"): Robolectric creates the app from its manifest, and this does
 * the callers' part with the files and URLs given in start.files and start.urls (comma-separated)
 * and prints what each component answers. Not part of the test run; `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static List<String> list(String property) {
        String value = System.getProperty(property, "");
        // An unset or empty property gives an empty list rather than the single empty entry split
        // would return; entries aren't trimmed, so a space after a comma stays in the path.
        return value.isEmpty() ? List.of() : Arrays.asList(value.split(","));
    }

    private static void print(String what, Object answer) {
        System.out.println("[start] " + what + " -> " + answer);
    }

    /** Runs the main looper, where the engines post their results, until done holds (3 min at most). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 9000 rounds of 20 ms real sleep give 180 s, the three-minute cap; each round also moves
        // the looper's clock forward 1 s.
        for (int i = 0; i < 9000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
    }

    /**
     * Creates and binds the service in-process; the action picks which binder SecurityService
     * hands back, as the two calls with different actions show.
     */
    private static IBinder bind(Class<? extends android.app.Service> service, String action) {
        Intent intent = new Intent(action);
        return Robolectric.buildService(service, intent).create().get().onBind(intent);
    }

    /**
     * Walks the tree depth-first in child order and adds only TextViews that are shown and have
     * text; other views that aren't ViewGroups are skipped.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void printScreen(String name, Activity activity) {
        // Idles the looper first so pending work from the activity's setup has run before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the most recent dialog is read; if none is showing, the printed list is empty.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<>();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), shown);
        }
        print(name, "dialog " + shown + (activity.isFinishing() ? ", finishing" : ""));
    }

    @Test
    public void start() throws Exception {
        List<String> files = list("start.files");
        List<String> urls = list("start.urls");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        IAntiVirusServer antivirus = IAntiVirusServer.Stub.asInterface(
                bind(SecurityService.class, "com.miui.guardprovider.action.antivirusservice"));
        for (String engine : antivirus.getEngineList()) {
            // Every engine is enabled first so all of them take part in the scan below.
            antivirus.setEngineEnable(engine, true);
            print("engine " + engine, antivirus.getNameString(engine) + ", enabled " + antivirus.getEngineEnable(engine)
                    + ", cloud scan " + antivirus.isSupportCloudScan(engine));
        }
        print("getVersion", antivirus.getVersion());

        AtomicReference<VirusInfo[]> results = new AtomicReference<>();
        // Only onScanFinish is recorded; results are polled through the main looper, which await
        // pumps.
        int task = antivirus.startScan(files.toArray(new String[0]), new VirusObsever() {
            @Override
            public void onScanFinish(int taskId, VirusInfo[] infos) {
                results.set(infos);
            }
        }, false);
        await(() -> results.get() != null);
        // If three minutes pass with no finish, "no answer" is printed and the loop below prints
        // nothing.
        print("startScan task " + task, results.get() == null ? "no answer" : "");
        for (VirusInfo info : results.get() == null ? new VirusInfo[0] : results.get()) {
            print("  " + info.path, "level " + info.virusLevel + ", " + info.virusName + ", engine " + info.engineName
                    + ", " + info.virusDescription);
        }

        try (Cursor engines = resolver.query(Uri.parse("content://guard/engine_info_list"), null, null, null, null)) {
            while (engines.moveToNext()) {
                // Reads columns by position: 0 the name, 1 and 2 the first two info strings, 9 the
                // enable flag and 10 cloud support.
                print("engine_info_list " + engines.getString(0), engines.getString(1) + ", " + engines.getString(2)
                        + ", enable " + engines.getInt(9) + ", cloud " + engines.getInt(10));
            }
        }
        for (String file : files) {
            // sync_scan blocks its caller until the scan's result comes through the main looper
            AtomicReference<String> answer = new AtomicReference<>();
            Thread caller = new Thread(() -> {
                // A null cursor, which the provider returns for a whitelisted file, prints "null";
                // columns 0 to 2 are read by position.
                try (Cursor c = resolver.query(Uri.parse("content://guard/sync_scan"), null, null, new String[] {file, "false"}, null)) {
                    answer.set(c != null && c.moveToFirst() ? "Type " + c.getInt(0) + ", " + c.getString(1) + ", " + c.getString(2) : "null");
                }
            });
            caller.start();
            // The caller thread ends once its query returns; await keeps the looper turning
            // meanwhile, for up to three minutes.
            await(() -> !caller.isAlive());
            print("sync_scan " + file, answer.get());
        }

        IURLScanServer urlScan = IURLScanServer.Stub.asInterface(bind(SecurityService.class, "com.miui.guardprovider.action.urlscan"));
        for (String url : urls) {
            print("scanURL AVL " + url, urlScan.scanURL("AVL", url));
        }
        print("updateURLRule AVL", urlScan.updateURLRule("AVL"));

        IFileProxy fileProxy = IFileProxy.Stub.asInterface(Robolectric.buildService(FileProxyService.class).create().get().onBind(new Intent()));
        for (String file : files) {
            ProxyFileInfo info = fileProxy.getFileInfo(file);
            ProxyPackageInfo pkg = fileProxy.getPackageInfo(file);
            // A missing file prints "no file"; the package part appears only when getPackageInfo
            // returns one.
            print("file proxy " + file, (info == null ? "no file" : info.length() + " bytes")
                    + (pkg == null ? "" : ", package " + pkg.getPackageName() + " " + pkg.getVersionCode() + " " + pkg.getLabel()));
        }
        print("file proxy external storage", fileProxy.getExternalStorageDirectoryPath());

        // The alert_cause extra is passed on as given; the printout shows the dialog's texts and
        // whether the activity is finishing.
        printScreen("AlertActivity alert_cause 0x40000000", Robolectric.buildActivity(AlertActivity.class,
                new Intent().putExtra("alert_cause", 0x40000000)).setup().get());
        // Built with no intent extras.
        printScreen("PermissionRequestActivity", Robolectric.buildActivity(PermissionRequestActivity.class).setup().get());
    }
}
