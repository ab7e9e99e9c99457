/*
 * Shows a non-cancelable alert dialog, then an optional feedback step that can upload an encrypted
 * recording. The activity reads the alert cause from its intent, derives a scenario label and
 * shows AlertDialogFragment. The nested fragments read the cause, tracker and label back through
 * the static accessors. Ignore or acknowledge dismisses the alert and opens FeedbackDialogFragment
 * with a voice or video flag, while hang-up ends the call and finishes. In the feedback dialog,
 * cancel clears stored recordings, and marking a false positive encrypts and submits audio or
 * video on a background thread while the activity finishes at once.
 */
package com.miui.guardprovider.aiguard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.DynamicEffect;
import android.os.HapticPlayer;
import android.telecom.TelecomManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import analytics.Tracker;

import network.FeedbackService;

import res.Id;
import res.Layout;
import res.Strings;
import res.Style;

import androidx.core.text.HtmlCompat;

import util.KeyValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executors;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertActivity extends AppCompatActivity {
    /**
     * The nested fragments reach the activity's state through these accessors, passing the
     * AlertActivity they get from requireActivity.
     */
    static int getAlertCause(AlertActivity alertActivity) {
        return alertActivity.alertCause;
    }

    static Tracker getTracker(AlertActivity alertActivity) {
        return alertActivity.tracker;
    }

    static String getTriggerScenario(AlertActivity alertActivity) {
        return alertActivity.triggerScenario;
    }

    /**
     * Read from the intent in onCreate. When the extra is missing it is 268435456, which passes
     * the bit test in AlertDialogFragment and so shows the video message.
     */
    private int alertCause;
    private Tracker tracker;
    /**
     * Label from describeCause, sent with every tracking event as trigger_scenario.
     */
    private String triggerScenario;

    /**
     * Matches four exact cause codes to their labels. Every other code, including 268435456 and
     * 1073741824, gets the generic phone-call label.
     */
    private static String describeCause(int cause) {
        if (cause == 536870913) {
            return "QQ语音通话";
        } else if (cause == 268435457) {
            return "QQ视频通话";
        } else if (cause == 536870914) {
            return "微信语音通话";
        } else if (cause == 268435458) {
            return "微信视频通话";
        } else {
            return "电话";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var window = getWindow();
        // Leaves fullscreen and lets the window extend into short-edge display cutouts. The edited
        // attributes only take effect once they are written back with setAttributes.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        var attrs = window.getAttributes();
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attrs);
        tracker = Tracker.getInstance(this);
        alertCause = getIntent().getIntExtra("alert_cause", 268435456);
        triggerScenario = describeCause(this.alertCause);
        Log.i("AlertActivity", "alert cause: " + this.alertCause);
        // Runs only on first creation. After recreation the fragment manager restores the existing
        // dialog, so showing it again would stack a second one.
        if (savedInstanceState == null) {
            new AlertDialogFragment().show(getSupportFragmentManager(), "AlertActivity_Alert");
        }
    }

    public static final class AlertDialogFragment extends androidx.fragment.app.DialogFragment {
        /**
         * Set only when the dialog is first created. After recreation it stays null, so onDismiss
         * has nothing to stop.
         */
        private HapticPlayer hapticPlayer;
        private Tracker tracker;

        private void onIgnoreClicked(AlertActivity alertActivity, DialogInterface dialogInterface, int i) {
            // Ignore leads to the voice-call feedback form, and the click is tracked after that
            // dialog is shown.
            showFeedbackDialog(true);
            tracker.track("click", new KeyValue("tip", "1127.1.0.1.37702"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)), new KeyValue("click_content", "忽略"));
        }

        private void onHangUpClicked(AlertActivity alertActivity, DialogInterface dialogInterface, int i) {
            tracker.track("click", new KeyValue("tip", "1127.1.0.1.37702"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)), new KeyValue("click_content", "挂断"));
            // Ends the call through TelecomManager and closes the activity without offering
            // feedback.
            alertActivity.getSystemService(TelecomManager.class).endCall();
            alertActivity.finish();
        }

        private void onAcknowledgeClicked(AlertActivity alertActivity, DialogInterface dialogInterface, int i) {
            // Acknowledge appears only for video causes and leads to the video feedback form.
            showFeedbackDialog(false);
            tracker.track("click", new KeyValue("tip", "1127.1.0.1.37702"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)), new KeyValue("click_content", "知道了"));
        }

        private void showFeedbackDialog(boolean voiceCall) {
            // Dismisses this alert before showing the next dialog on the same parent fragment
            // manager, so only one dialog is on screen. The flag travels in the arguments, so it
            // survives recreation.
            dismiss();
            var args = new Bundle();
            args.putBoolean("AlertActivity_Feedback_voiceCall", voiceCall);
            var feedbackDialog = new FeedbackDialogFragment();
            feedbackDialog.setArguments(args);
            feedbackDialog.show(getParentFragmentManager(), "AlertActivity_Feedback");
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle) {
            var alertActivity = (AlertActivity) requireActivity();
            var alertCause = getAlertCause(alertActivity);
            tracker = getTracker(alertActivity);
            // Haptics and the expose event run only on first creation, not when the dialog is
            // rebuilt from saved state.
            if (bundle == null) {
                // Plays one 3000 ms continuous effect whose curve rises to full intensity at 1 ms,
                // holds, and drops back to zero at 3000 ms.
                hapticPlayer = new HapticPlayer(
                        DynamicEffect.create("""
                                {
                                  "Metadata": {
                                    "Version": 1,
                                    "Created": "2024-09-10",
                                    "Description": "alert haptic"
                                  },
                                  "Pattern": [
                                    {
                                      "Event": {
                                        "Type": "continuous",
                                        "RelativeTime": 0,
                                        "Duration": 3000,
                                        "Parameters": {
                                          "Intensity": 100,
                                          "Frequency": 50,
                                          "Curve": [
                                            {
                                              "Time": 0,
                                              "Intensity": 0,
                                              "Frequency": 0
                                            },
                                            {
                                              "Time": 1,
                                              "Intensity": 1.0,
                                              "Frequency": 0
                                            },
                                            {
                                              "Time": 2999,
                                              "Intensity": 1.0,
                                              "Frequency": 0
                                            },
                                            {
                                              "Time": 3000,
                                              "Intensity": 0,
                                              "Frequency": 0
                                            }
                                          ]
                                        }
                                      }
                                    }
                                  ]
                                }""")
                ).start();
                tracker.track("expose", new KeyValue("tip", "1127.1.0.1.37701"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)));
            }
            // Back presses and outside taps cannot close the alert, so the user must choose a
            // button.
            setCancelable(false);
            var builder = new AlertDialog.Builder(alertActivity, Style.alertDialogTheme);
            builder.setNegativeButton(Strings.ignore, (dialogInterface, i) -> onIgnoreClicked(alertActivity, dialogInterface, i));
            // Only this exact cause gets a hang-up button; every other cause offers just the
            // negative button.
            if (alertCause == 1073741824) {
                builder.setPositiveButton(Strings.hangUp, (dialogInterface, i) -> onHangUpClicked(alertActivity, dialogInterface, i));
            }
            var alertLayout = getLayoutInflater().inflate(Layout.alertDialog, null, false);
            var titleView = (TextView) alertLayout.findViewById(Id.alertTitle);
            var msgView = (TextView) alertLayout.findViewById(Id.alertMessage);
            // Video-call causes replace the ignore button with an acknowledge button.
            if ((alertCause & 268435456) != 0) {
                msgView.setText(Strings.videoCallMessage);
                builder.setNegativeButton(Strings.acknowledge, (dialogInterface, i) -> onAcknowledgeClicked(alertActivity, dialogInterface, i));
            }
            // The title string is parsed as HTML, so markup in it is rendered rather than shown as
            // text.
            titleView.setText(HtmlCompat.fromHtml(getString(Strings.alertTitle), HtmlCompat.FROM_HTML_MODE_COMPACT));
            builder.setView(alertLayout);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Stops the vibration whichever button closed the dialog.
            if (hapticPlayer != null) {
                hapticPlayer.stop();
                hapticPlayer = null;
            }
        }
    }

    public static final class FeedbackDialogFragment extends androidx.fragment.app.DialogFragment {
        private com.miui.securitycenter.confidentialcomputing.ConfidentialClient confidentialClient;
        /**
         * One listener serves both buttons and onCancel, so every way out of this dialog goes
         * through onDialogButtonClicked.
         */
        private final DialogInterface.OnClickListener clickListener = (dialog, which) -> onDialogButtonClicked(dialog, which);
        private Tracker tracker;
        /**
         * Taken from the arguments. True selects the audio-and-transcript upload; false selects
         * the video upload.
         */
        private boolean voiceCall;

        /**
         * A failed clear is logged.
         */
        private void cleanupRecordings(Context context) {
            var instance = RecordingStorage.getInstance(context);
            try {
                instance.clear();
            } catch (IOException e) {
                Log.e("AlertActivity_Feedback", "cleanupRecordings: ", e);
            }
        }

        private String encryptVoiceFeedback(Path audioFilePath, String audioText) throws com.miui.securitycenter.confidentialcomputing.ConfidentialComputingException, IOException, JSONException {
            // The session is closed by try-with-resources even if reading or encryption throws.
            try (var session = confidentialClient.openSession(false);) {
                // The whole file is read into memory and Base64-encoded into the JSON body. The
                // body also gets a fresh random requestId, so each request is distinct.
                String audioBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(audioFilePath));
                var requestJson = new JSONObject();
                requestJson.put("requestId", UUID.randomUUID().toString());
                requestJson.put("audioPCM", audioBase64);
                requestJson.put("audioText", audioText);
                // Encrypts the bytes of the JSON text and returns the result serialized as JSON,
                // ready to pass to FeedbackService.
                return session.encrypt(requestJson.toString().getBytes()).toJson();
            }
        }

        private String encryptVideoFeedback(Path videoFilePath) throws com.miui.securitycenter.confidentialcomputing.ConfidentialComputingException, IOException, JSONException {
            try (var session = confidentialClient.openSession(false);) {
                String videoBase64 = Base64.getEncoder().encodeToString(Files.readAllBytes(videoFilePath));
                var requestJson = new JSONObject();
                // Same shape as the voice request, but with a fixed MP4 file type and no
                // transcript.
                requestJson.put("fileType", "MP4");
                requestJson.put("requestId", UUID.randomUUID().toString());
                requestJson.put("fileBase64", videoBase64);
                return session.encrypt(requestJson.toString().getBytes()).toJson();
            }
        }

        private void onDialogButtonClicked(DialogInterface dialogInterface, int i) {
            var alertActivity = (AlertActivity) requireActivity();
            if (i == DialogInterface.BUTTON_NEGATIVE) {
                tracker.track("click", new KeyValue("tip", "1127.1.0.1.45358"), new KeyValue("click_content", "取消"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)));
                cleanupRecordings(alertActivity);
            } else if (i == DialogInterface.BUTTON_POSITIVE) {
                tracker.track("click", new KeyValue("tip", "1127.1.0.1.45358"), new KeyValue("click_content", "标记为误报"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)));
                // Created right before submission and stored in the field that both encrypt
                // methods use.
                confidentialClient = new com.miui.securitycenter.confidentialcomputing.ConfidentialClient(requireActivity());
                startFeedbackSubmission(voiceCall);
            }
            // Finishes for either button straight away; the submission keeps running on its own
            // thread.
            alertActivity.finish();
        }

        private void sendFeedback(boolean voiceCall, RecordingStorage recordingStorage, FeedbackService client, Context context) {
            try {
                if (voiceCall) {
                    // execute() runs the request synchronously on the executor thread, and the
                    // response body is only logged.
                    String encryptedRequest = encryptVoiceFeedback(recordingStorage.getAudioPath(), recordingStorage.getTranscript().toString());
                    var feedbackResponse = client.submitVoiceFeedback(encryptedRequest).execute();
                    Log.i("AlertActivity_Feedback", "submitFeedback: " + feedbackResponse.getBody());
                } else {
                    Path videoFilePath = recordingStorage.getVideoPath();
                    // A missing video file skips the upload but still reaches the cleanup below.
                    if (Files.exists(videoFilePath)) {
                        String encryptedRequest = encryptVideoFeedback(videoFilePath);
                        var feedbackResponse = client.submitVideoFeedback(encryptedRequest).execute();
                        Log.i("AlertActivity_Feedback", "submitFeedback: " + feedbackResponse.getBody());
                    }
                }
                // Reached only when nothing above threw. On any exception the recordings are kept
                // and the error is just logged.
                cleanupRecordings(context);
            } catch (Exception e) {
                Log.e("AlertActivity_Feedback", "submitFeedback: ", e);
            }
        }

        private void startFeedbackSubmission(boolean voiceCall) {
            // These are gathered on the main thread before the activity finishes. The application
            // context is used so the background work does not hold on to the activity.
            var client = AiGuardServices.getInstance().getEntryPoint().getClient();
            var executor = Executors.newSingleThreadExecutor();
            var context = requireActivity().getApplicationContext();
            var recordingStorage = RecordingStorage.getInstance(context);
            executor.execute(() -> sendFeedback(voiceCall, recordingStorage, client, context));
            // The submission still runs; the thread ends after it.
            executor.shutdown();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            var alertActivity = (AlertActivity) requireActivity();
            var args = requireArguments();
            // Defaults to the voice form if the argument is absent.
            voiceCall = args.getBoolean("AlertActivity_Feedback_voiceCall", true);
            tracker = getTracker(alertActivity);
            if (savedInstanceState == null) {
                tracker.track("expose", new KeyValue("tip", "1127.1.0.1.45357"), new KeyValue("trigger_scenario", getTriggerScenario(alertActivity)));
            }
            var feedbackMsg = voiceCall ? Strings.voiceFeedbackMessage : Strings.videoFeedbackMessage;
            return new AlertDialog.Builder(alertActivity, Style.alertDialogTheme).setTitle(Strings.feedbackTitle).setMessage(feedbackMsg).setNegativeButton(android.R.string.cancel, clickListener).setPositiveButton(Strings.markFalsePositive, clickListener).create();
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            // Cancelling, for example with back, is handled exactly like the cancel button:
            // recordings are cleared and the activity finishes.
            clickListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Supplies the FeedbackService that the feedback submissions go through.
     */
    interface ClientProvider {
        FeedbackService getClient();
    }
}
