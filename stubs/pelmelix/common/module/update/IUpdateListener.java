/*
 * Stand-in for the scan SDK's update callback (outside code that cannot be had); an event reports
 * an error code.
 */
package pelmelix.common.module.update;

public interface IUpdateListener {
    void onUpdateStarted();

    void onUpdateFinished();

    void onUpdateEvent(UpdateInfo info, int code);

    void onUpdateCanceled();

    void onProgressChanged(UpdateInfo info, int progress);
}
