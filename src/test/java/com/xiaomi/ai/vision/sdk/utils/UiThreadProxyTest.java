/*
 * Checks under Robolectric that a UiThreadProxy around a TtsCallback queues callback calls on the
 * main looper's Handler instead of running them at once. It also checks that equals, hashCode and
 * toString answer at once, so the proxy still works in a set, can be removed from a list and logs
 * as the player.
 */
package com.xiaomi.ai.vision.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ai.vision.sdk.callback.TtsCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiThreadProxyTest {
    static class Player implements TtsCallback {
        final List<String> finished = new ArrayList<>();

        public void onReceiveData(String id, byte[] data) {}
        public void onPlayStart(String id, int sampleRate) {}
        public void onPlayFinish(String id) { finished.add(id); }
        public void onSpeak(String id, String text, String lang) {}
    }

    @Test
    public void proxyPostsCallbacksAndAnswersObjectMethodsAtOnce() {
        Player player = new Player();
        TtsCallback proxy = new UiThreadProxy<TtsCallback>(player, new Handler(Looper.getMainLooper())).getProxy();
        proxy.onPlayFinish("d1");
        // The call has only been queued, so the player has recorded nothing yet.
        assertTrue(player.finished.isEmpty());
        // idle runs the tasks already queued on the main looper, which delivers the onPlayFinish
        // call to the player.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("d1"), player.finished);

        // kept in a set, removed from a listener list, logged
        Set<TtsCallback> set = new HashSet<>(List.of(proxy));
        // A HashSet lookup needs the proxy's hashCode and equals to agree for the same proxy.
        assertTrue(set.contains(proxy));
        List<TtsCallback> listeners = new ArrayList<>(List.of(proxy));
        assertTrue(listeners.remove(proxy));
        // toString is expected to come straight from the wrapped player, not from the proxy.
        assertEquals(player.toString(), proxy.toString());
    }
}
