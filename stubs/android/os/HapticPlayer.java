/*
 * Stand-in for the MIUI framework's android.os.HapticPlayer (the device's vibrator, outside code
 * that cannot be had): plays a DynamicEffect, keeping whether it is playing until stopped or over.
 */
package android.os;

public class HapticPlayer {
    private final DynamicEffect effect;
    private long startedAt = -1;

    public HapticPlayer(DynamicEffect effect) {
        this.effect = effect;
    }

    public HapticPlayer start() {
        if (effect != null) {
            startedAt = SystemClock.uptimeMillis();
        }
        return this;
    }

    public void stop() {
        startedAt = -1;
    }

    public boolean isPlaying() {
        return startedAt >= 0 && SystemClock.uptimeMillis() - startedAt < effect.getDuration();
    }
}
