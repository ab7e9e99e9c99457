/*
 * Stand-in for the scan SDK's foreground manager factory (outside code that cannot be had); see
 * ManagerCreatorC.
 */
package pelmelix.fg.creator;

import pelmelix.common.creator.ManagerCreatorC;

public class ManagerCreatorF {
    public static <T> T getManager(Class<T> managerClass) {
        return ManagerCreatorC.getManager(managerClass);
    }
}
