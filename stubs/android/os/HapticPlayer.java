/*
 * Stand-in for the MIUI framework's android.os.HapticPlayer (the device's vibrator, outside code
 * that cannot be had): takes a DynamicEffect to play; start and stop drive no device.
 */
package android.os;

public class HapticPlayer {
    public HapticPlayer(DynamicEffect effect) {
    }

    public HapticPlayer start() {
        return this;
    }

    public void stop() {
    }
}
