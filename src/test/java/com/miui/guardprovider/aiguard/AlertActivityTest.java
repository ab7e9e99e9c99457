/*
 * Drives the alert screen through Robolectric by launching it with an "alert_cause" extra, then
 * checks the dialog it shows, what each button does and the analytics events it records. The
 * helpers follow one pattern: start() builds and sets up the activity, dialog() takes the newest
 * dialog from ShadowDialog, and click() presses a button and then idles the main looper so posted
 * work runs before any assertion. The recording tests place dummy audio, transcript and video
 * files in RecordingStorage. They send them to a local FeedbackServer whose URL is passed in a
 * system property, then poll until background work deletes the files.
 */
package com.miui.guardprovider.aiguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.widget.TextView;

import analytics.Tracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelecomManager;

import server.FeedbackServer;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {
    /** Counts the calls the screen ends. */
    @Implements(TelecomManager.class)
    public static class EndCallShadow extends ShadowTelecomManager {
        /**
         * Static because Robolectric creates the shadow instance itself, so the count is shared by
         * every instance; a test that reads it must zero it first, as hangUpEndsTheCallAndFinishes
         * does.
         */
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            // Reporting success lets the screen carry on as if the call really ended.
            return true;
        }
    }

    private FeedbackServer server;

    @After
    public void tearDown() {
        // Runs after every test, so a later test never inherits the feedback URL or a running
        // server from an earlier one.
        System.clearProperty(AiGuardServices.FEEDBACK_URL);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * A null cause leaves the extra out entirely, which lets causeRules cover a screen started
     * with no cause; setup() takes the activity through create, start and resume, so its dialog is
     * already showing on return.
     */
    private static AlertActivity start(Integer cause) {
        Intent intent = new Intent();
        if (cause != null) {
            intent.putExtra("alert_cause", cause);
        }
        return Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(AlertDialog dialog, int button) {
        var view = dialog.getButton(button);
        // A hidden button gives null rather than its label, so tests can assert that a dialog has
        // no positive button at all.
        return view.getVisibility() == android.view.View.VISIBLE ? view.getText().toString() : null;
    }

    private static String message(AlertDialog dialog) {
        TextView view = dialog.findViewById(res.Id.alertMessage);
        // Prefers the alertMessage view and falls back to the platform message id, so the same
        // helper reads both the alert dialog and the plain feedback dialogs.
        return (view != null ? view : (TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work the click handler posted, such as showing the next dialog or
        // finishing, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The tracked events as "name tip content scenario". */
    private static List<String> events() {
        // Each event becomes four space-joined fields; a missing parameter prints as "null", as in
        // the expose entries that carry no click_content.
        return Tracker.getInstance(RuntimeEnvironment.getApplication()).getEvents().stream()
                .map(e -> e.name() + " " + e.params().get("tip") + " " + e.params().get("click_content") + " " + e.params().get("trigger_scenario"))
                .collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, for work done off the main thread;
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecordingStorage placeRecordings() throws Exception {
        RecordingStorage storage = RecordingStorage.getInstance(RuntimeEnvironment.getApplication());
        Files.createDirectories(storage.getAudioPath().getParent());
        // The 3000- and 6000-byte sizes are what the false-positive test uses to bound the payload
        // length, and the transcript text is later checked to be absent from what is sent.
        Files.write(storage.getAudioPath(), new byte[3000]);
        Files.writeString(storage.getAudioPath().resolveSibling("transcript.txt"), "please send the code");
        Files.write(storage.getVideoPath(), new byte[6000]);
        return storage;
    }

    @Test
    @Config(shadows = EndCallShadow.class)
    public void hangUpEndsTheCallAndFinishes() {
        EndCallShadow.ended = 0;
        // Per causeRules, exactly 0x40000000 is the only cause that shows a Hang up button.
        AlertActivity activity = start(0x40000000);
        AlertDialog alert = dialog();
        assertEquals("Ignore", text(alert, AlertDialog.BUTTON_NEGATIVE));
        assertEquals("Hang up", text(alert, AlertDialog.BUTTON_POSITIVE));
        assertEquals(str(com.miui.guardprovider.R.string.aiguard_alert_message), message(alert));
        TextView title = alert.findViewById(res.Id.alertTitle);
        assertEquals("Fraud risk in this call", title.getText().toString());

        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(1, EndCallShadow.ended);
        assertTrue(activity.isFinishing());
        // Exactly two events: the alert's exposure, then the click labelled 挂断, both under the
        // phone-call scenario.
        assertEquals(List.of("expose 1127.1.0.1.37701 null 电话", "click 1127.1.0.1.37702 挂断 电话"), events());
    }

    @Test
    public void ignoreAndAcknowledgeOpenTheirFeedbackDialogs() {
        start(0x20000001);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(str(res.Strings.voiceFeedbackMessage), message(dialog()));
        assertEquals("Mark as false positive", text(dialog(), AlertDialog.BUTTON_POSITIVE));

        // A second screen starts in the same test; dialog() now returns its alert, and the event
        // list keeps growing, giving six entries across both screens.
        start(0x10000001);
        AlertDialog alert = dialog();
        assertEquals(str(res.Strings.videoCallMessage), message(alert));
        assertEquals("Got it", text(alert, AlertDialog.BUTTON_NEGATIVE));
        // The video alert offers only Got it, so the positive button is hidden and text() returns
        // null.
        assertNull(text(alert, AlertDialog.BUTTON_POSITIVE));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(str(res.Strings.videoFeedbackMessage), message(dialog()));
        assertEquals(List.of("expose 1127.1.0.1.37701 null QQ语音通话", "click 1127.1.0.1.37702 忽略 QQ语音通话",
                "expose 1127.1.0.1.45357 null QQ语音通话",
                "expose 1127.1.0.1.37701 null QQ视频通话", "click 1127.1.0.1.37702 知道了 QQ视频通话",
                "expose 1127.1.0.1.45357 null QQ视频通话"), events());
    }

    @Test
    public void falsePositiveSendsTheEncryptedRecordingsThenClearsThem() throws Exception {
        server = FeedbackServer.start(0);
        System.setProperty(AiGuardServices.FEEDBACK_URL, server.url());
        RecordingStorage storage = placeRecordings();

        // Ignore opens the feedback dialog, whose positive button marks a false positive, sends
        // the recordings and finishes the screen.
        AlertActivity activity = start(0x20000002);
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // clear() deletes the video last
        await(() -> !Files.exists(storage.getVideoPath()));
        // The video has already been waited on, so the audio needs no further wait here.
        assertFalse(Files.exists(storage.getAudioPath()));

        placeRecordings();
        start(0x10000002);
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        await(() -> !Files.exists(storage.getVideoPath()));

        List<FeedbackServer.Feedback> received = server.received();
        // Feedback arrives in the order sent: the voice cause first, then the video cause.
        assertEquals(List.of("voice", "video"), received.stream().map(FeedbackServer.Feedback::kind).collect(Collectors.toList()));
        for (FeedbackServer.Feedback feedback : received) {
            JSONObject body = new JSONObject(feedback.body());
            // The plain transcript text must appear nowhere in the request body.
            assertFalse(feedback.body().contains("please send the code"));
            // the base64 of the recording (4/3 of its bytes) was encrypted, with its 16-byte tag
            int recording = feedback.kind().equals("voice") ? 3000 : 6000;
            // Worked numbers: voice needs more than 3000*4/3+16 = 4016 decoded bytes, and video
            // needs more than 6000*4/3+16 = 8016.
            assertTrue(java.util.Base64.getDecoder().decode(body.getString("data")).length > recording * 4 / 3 + 16);
        }
        // Each screen adds four events (alert exposure, Ignore click, feedback exposure, feedback
        // click), so index 3 is the first screen's false-positive click and index 7 is the
        // second's.
        assertEquals("click 1127.1.0.1.45358 标记为误报 微信语音通话", events().get(3));
        assertEquals("click 1127.1.0.1.45358 标记为误报 微信视频通话", events().get(7));
    }

    @Test
    public void feedbackCancelAndBackClearTheRecordingsAndFinish() throws Exception {
        RecordingStorage storage = placeRecordings();
        AlertActivity activity = start(0x20000001);
        click(AlertDialog.BUTTON_NEGATIVE);
        // The second negative press hits the feedback dialog's cancel button, which also deletes
        // both recordings and finishes the screen.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(Files.exists(storage.getAudioPath()) || Files.exists(storage.getVideoPath()));

        placeRecordings();
        activity = start(0x20000001);
        click(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the dialog directly, as the back key would, records the same 取消 click at
        // index 7 as the button did at index 3.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(Files.exists(storage.getAudioPath()));
        assertEquals("click 1127.1.0.1.45358 取消 QQ语音通话", events().get(3));
        assertEquals("click 1127.1.0.1.45358 取消 QQ语音通话", events().get(7));
    }

    @Test
    public void causeRules() {
        // scenario names: four chat-app codes, anything else is a phone call
        int[] causes = {0x20000001, 0x10000001, 0x20000002, 0x10000002, 0x40000000, 0x40000001};
        String[] names = {"QQ语音通话", "QQ视频通话", "微信语音通话", "微信视频通话", "电话", "电话"};
        for (int i = 0; i < causes.length; i++) {
            start(causes[i]);
            List<String> events = events();
            // Events pile up across starts, so only the last one, the latest screen's exposure, is
            // checked each round.
            assertEquals("expose 1127.1.0.1.37701 null " + names[i], events.get(events.size() - 1));
        }
        // hang up only for exactly 0x40000000; the video bit alone picks the video message, and a
        // missing cause counts as video
        String video = str(res.Strings.videoCallMessage);
        // The loop's last cause, 0x40000001, is not exactly 0x40000000, so the alert shows no Hang
        // up button.
        assertNull(text(dialog(), AlertDialog.BUTTON_POSITIVE));
        assertEquals("Ignore", text(dialog(), AlertDialog.BUTTON_NEGATIVE));
        // 0x50000000 sets the 0x10000000 bit alongside 0x40000000, so it is not the exact hang-up
        // cause and it gets the video message.
        start(0x50000000);
        assertNull(text(dialog(), AlertDialog.BUTTON_POSITIVE));
        assertEquals(video, message(dialog()));
        start(null);
        assertEquals(video, message(dialog()));
        assertEquals("Got it", text(dialog(), AlertDialog.BUTTON_NEGATIVE));
        // A missing cause still reports the phone-call scenario, even though it shows the video
        // message and Got it.
        assertEquals("expose 1127.1.0.1.37701 null 电话", events().get(events().size() - 1));
    }

    @Test
    public void aFeedbackThatFailsToSendLeavesTheRecordings() throws Exception {
        server = FeedbackServer.start(0);
        System.setProperty(AiGuardServices.FEEDBACK_URL, server.url());
        // Stopping the server at once leaves a URL with nothing listening, so the send attempt
        // fails.
        server.stop();
        RecordingStorage storage = placeRecordings();
        start(0x20000001);
        click(AlertDialog.BUTTON_NEGATIVE);
        click(AlertDialog.BUTTON_POSITIVE);
        // A log entry with a throwable under the feedback tag marks the failed send; the
        // recordings must still exist afterwards.
        await(() -> ShadowLog.getLogsForTag("AlertActivity_Feedback").stream().anyMatch(l -> l.throwable != null));
        assertTrue(Files.exists(storage.getAudioPath()) && Files.exists(storage.getVideoPath()));
    }
}
