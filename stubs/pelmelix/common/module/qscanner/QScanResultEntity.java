/*
 * Stand-in for the scan SDK's per-file scan result (outside code that cannot be had); scanResult
 * holds one of QScannerManagerV2's RESULT_ codes.
 */
package pelmelix.common.module.qscanner;

public class QScanResultEntity {
    public String path;
    public String packageName;
    public int versionCode;
    public String virusName;
    public String virusDiscription;
    public int scanResult;
}
