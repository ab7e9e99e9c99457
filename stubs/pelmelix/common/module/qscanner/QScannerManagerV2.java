/*
 * Stand-in for the scan SDK's file scanner (outside code that cannot be had). It reads each file:
 * one that begins with the standard antivirus (EICAR) test string is a virus, any other is safe;
 * an APK's package name and version come from the file. No cloud lookup is made.
 */
package pelmelix.common.module.qscanner;

import android.content.pm.PackageInfo;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pelmelix.common.PELMELIXContext;

public class QScannerManagerV2 {
    public static final int RESULT_SAFE = 257;
    public static final int RESULT_VIRUS = 260;
    private static final byte[] TEST_STRING =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*"
                    .getBytes(StandardCharsets.US_ASCII);

    private volatile boolean mCanceled;

    public int initScanner() {
        mCanceled = false;
        return 0;
    }

    public void freeScanner() {
    }

    public void cancelScan() {
        mCanceled = true;
    }

    /** Reports each path in turn; a cancel stops the scan before the next file. */
    public void scanUninstallApks(int scene, List<String> paths, QScanListener listener, long flags) {
        listener.onScanStarted(scene);
        List<QScanResultEntity> results = new ArrayList<QScanResultEntity>();
        for (String path : paths) {
            if (mCanceled) {
                listener.onScanCanceled(scene);
                return;
            }
            QScanResultEntity entity = scanFile(path);
            results.add(entity);
            listener.onScanProgress(scene, results.size(), paths.size(), entity);
        }
        listener.onScanFinished(scene, results);
    }

    private QScanResultEntity scanFile(String path) {
        QScanResultEntity entity = new QScanResultEntity();
        entity.path = path;
        entity.scanResult = RESULT_SAFE;
        PackageInfo info = PELMELIXContext.getContext().getPackageManager().getPackageArchiveInfo(path, 0);
        if (info != null) {
            entity.packageName = info.packageName;
            entity.versionCode = (int) info.getLongVersionCode();
        }
        byte[] head = new byte[TEST_STRING.length];
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            in.readFully(head);
            if (Arrays.equals(head, TEST_STRING)) {
                entity.scanResult = RESULT_VIRUS;
                entity.virusName = "EICAR-Test-File";
                entity.virusDiscription = "The standard antivirus test file";
            }
        } catch (IOException e) {
            // A file shorter than the test string, or unreadable, does not hold it.
        }
        return entity;
    }
}
