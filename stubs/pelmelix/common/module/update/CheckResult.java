/*
 * Stand-in for the scan SDK's update-check result (outside code that cannot be had): the updates
 * found.
 */
package pelmelix.common.module.update;

import java.util.ArrayList;
import java.util.List;

public class CheckResult {
    public List<UpdateInfo> mUpdateInfoList = new ArrayList<UpdateInfo>();
}
