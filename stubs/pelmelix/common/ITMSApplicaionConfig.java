/*
 * Stand-in for the scan SDK's host-config callback (outside code that cannot be had): the host
 * gets the SDK's config and returns the one to use.
 */
package pelmelix.common;

import java.util.HashMap;
import java.util.Map;

public interface ITMSApplicaionConfig {
    HashMap<String, String> config(Map<String, String> defaults);
}
