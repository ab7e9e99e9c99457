/*
 * Stand-in for the scan SDK's wifi-check callback (outside code that cannot be had).
 */
package pelmelix.bg.module.wifidetect;

public interface IWifiDetectListener {
    void onResult(int result);
}
