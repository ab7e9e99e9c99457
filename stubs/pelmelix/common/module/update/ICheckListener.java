/*
 * Stand-in for the scan SDK's update-check callback (outside code that cannot be had); an event
 * reports an error code.
 */
package pelmelix.common.module.update;

public interface ICheckListener {
    void onCheckStarted();

    void onCheckEvent(int code);

    void onCheckFinished(CheckResult result);

    void onCheckCanceled();
}
