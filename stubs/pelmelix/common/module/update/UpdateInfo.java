/*
 * Stand-in for the scan SDK's update item (outside code that cannot be had): one signature
 * version on offer.
 */
package pelmelix.common.module.update;

public class UpdateInfo {
    public int version;

    public UpdateInfo(int version) {
        this.version = version;
    }
}
