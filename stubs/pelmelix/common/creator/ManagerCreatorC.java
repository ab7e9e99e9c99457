/*
 * Stand-in for the scan SDK's manager factory (outside code that cannot be had): each call gives a
 * new manager of the asked class, or null when it cannot be made.
 */
package pelmelix.common.creator;

public class ManagerCreatorC {
    public static <T> T getManager(Class<T> managerClass) {
        try {
            return managerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
