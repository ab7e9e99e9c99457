/*
 * Stand-in for the scan SDK's background manager factory (outside code that cannot be had); see
 * ManagerCreatorC.
 */
package pelmelix.bg.creator;

import pelmelix.common.creator.ManagerCreatorC;

public class ManagerCreatorB {
    public static <T> T getManager(Class<T> managerClass) {
        return ManagerCreatorC.getManager(managerClass);
    }
}
