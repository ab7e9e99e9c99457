/*
 * Exercises the permission screen, started with a "capabilities" extra, through its ordered steps:
 * a privacy agreement dialog, a microphone request with a rationale, a start dialog, and then the
 * system screen-projection consent, whose result ends the screen. The agreement is kept in two
 * places, a Secure setting and a first-open preference, and the tests check both. The helpers
 * answer the screen's requests as a user would: answerMicrophone checks the request, sets the
 * permission and delivers the result, and answerProjection answers the consent activity started
 * for result. Each click idles the main looper so the next dialog or started activity is in place
 * before asserting.
 */
package com.miui.guardprovider.aiguard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;

import miuix.androidbasewidget.widget.d_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestActivityTest {
    private static final String AGREEMENT = "com.miui.guardprovider.AI_GUARD_PRIVACY_AGREEMENT";

    /**
     * The tests use 1 and 3; only 3 adds the video-call screen wording to the agreement message.
     */
    private static PermissionRequestActivity start(int capabilities) {
        return Robolectric.buildActivity(PermissionRequestActivity.class, new Intent().putExtra("capabilities", capabilities)).setup().get();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the application's granted state; granting before start lets the screen skip the
     * microphone step.
     */
    private static void setMicrophone(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        }
    }

    /** Answers the screen's microphone request as the user would. */
    private static void answerMicrophone(Activity activity, boolean grant) {
        // Takes the last permission request and asserts it asked for the microphone alone, so a
        // request for anything else fails here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        setMicrophone(grant);
        // Both the shadow state and the callback are updated, so a later permission check agrees
        // with the result delivered.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the system's screen-projection consent; null when none was asked for. */
    private static Intent answerProjection(Activity activity, int resultCode) {
        // Consumes the next activity started for result, so a second call sees nothing unless the
        // screen starts another.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) {
            shadowOf(activity).receiveResult(asked.intent, resultCode, new Intent());
        }
        return asked == null ? null : asked.intent;
    }

    private static int agreement() {
        // An absent setting reads as 0, meaning not agreed.
        return Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(), AGREEMENT, 0);
    }

    @Test
    public void firstOpenShowsTheAgreementWhichCancelEndsAndAgreeRecords() {
        PermissionRequestActivity activity = start(1);
        assertEquals("AI guard privacy notice", title());
        Spanned message = (Spanned) shadowOf(dialog()).getMessage();
        assertFalse(message.toString().contains("screen of your video calls"));
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals("https://privacy.example/AIalert/en_US", links[0].getURL());
        assertTrue(((miuix.appcompat.app.AlertDialog) dialog()).getMessageView().getMovementMethod() instanceof d_2);
        // Cancelling the agreement finishes the screen and leaves the setting unset.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(0, agreement());

        setMicrophone(true);
        activity = start(3);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("screen of your video calls"));
        // Agreeing writes 1 and clears the first-open flag; with the microphone already granted,
        // the screen moves straight to the start dialog.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, agreement());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("ai_guard_first_open_guiding", true));
        assertEquals("Allow Guard Provider to watch video calls?", title());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void microphoneIsRequestedAndADenialShowsTheRationaleAgain() {
        PermissionRequestActivity activity = start(1);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Microphone permission needed", title());
        // Confirming the first rationale asks for the microphone; a denial leads to the second
        // rationale, titled "Allow microphone access".
        click(AlertDialog.BUTTON_POSITIVE);
        answerMicrophone(activity, false);
        assertEquals("Allow microphone access", title());
        // While the system still shows a rationale, confirming asks again rather than opening the
        // editor.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        click(AlertDialog.BUTTON_POSITIVE);
        answerMicrophone(activity, true);
        assertEquals("Allow Guard Provider to watch video calls?", title());

        // agreed but the microphone taken away: straight to the rationale; once the system no
        // longer asks, the app's permission editor is opened instead
        setMicrophone(false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        activity = start(1);
        assertEquals("Allow microphone access", title());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        // The editor intent carries this package's name, and the screen finishes after starting
        // it.
        assertEquals("miui.intent.action.APP_PERM_EDITOR_PRIVATE", editor.getAction());
        assertEquals("com.miui.guardprovider", editor.getStringExtra("extra_pkgname"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmAsksForProjectionWhoseAnswerEndsTheScreen() {
        setMicrophone(true);
        PermissionRequestActivity activity = start(1);
        click(AlertDialog.BUTTON_POSITIVE);
        // The agreement's confirm starts no activity for result; only the start dialog's confirm
        // asks for consent.
        assertNull(answerProjection(activity, Activity.RESULT_OK));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent consent = answerProjection(activity, Activity.RESULT_CANCELED);
        assertEquals("com.android.systemui", consent.getComponent().getPackageName());
        assertTrue(activity.isFinishing());
        // The consent's cancel is passed through as the screen's own result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // a second open skips the agreement and the start dialog
        activity = start(1);
        // Drops the dialogs recorded so far, so the null check below sees only dialogs shown after
        // the consent answer.
        ShadowDialog.reset();
        answerProjection(activity, Activity.RESULT_OK);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void agreementComesBeforeMicrophoneBeforeProjection() {
        setMicrophone(true);
        // The debug property makes agreeing lead directly to the consent request.
        ShadowSystemProperties.override("debug.config.media.video.voip.detect", "true");
        // the agreement needs both the secure setting and the first-open flag passed
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), AGREEMENT, 1);
        PermissionRequestActivity activity = start(1);
        assertEquals("AI guard privacy notice", title());
        // The setting is 1, but the first-open preference is still unset in this fresh run, so the
        // agreement shows and nothing is started yet.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        click(AlertDialog.BUTTON_POSITIVE);
        // the debug property skips the start dialog only
        assertTrue(answerProjection(activity, Activity.RESULT_OK) != null);

        // Setting 0 brings the agreement back even though agreeing above cleared the first-open
        // flag.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), AGREEMENT, 0);
        start(1);
        assertEquals("AI guard privacy notice", title());

        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), AGREEMENT, 1);
        setMicrophone(false);
        // Both agreement conditions now hold but the microphone is denied, so the rationale shows
        // and no consent is requested.
        activity = start(1);
        assertEquals("Allow microphone access", title());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
