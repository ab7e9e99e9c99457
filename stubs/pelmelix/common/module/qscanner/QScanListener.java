/*
 * Stand-in for the scan SDK's scan callback (outside code that cannot be had).
 */
package pelmelix.common.module.qscanner;

import java.util.List;

public abstract class QScanListener {
    public abstract void onScanStarted(int scanType);

    public abstract void onScanProgress(int scanType, int current, int total, QScanResultEntity result);

    public abstract void onScanCanceled(int scanType);

    public abstract void onScanFinished(int scanType, List<QScanResultEntity> results);
}
