/*
 * Re-exports the alert screen's string resource ids: the alert title and video-call message, the
 * ignore, hang-up and acknowledge actions, and the feedback dialog's title, voice and video
 * messages and false-positive action.
 */
package res;

import com.miui.guardprovider.R;

/** Strings of the alert screen and its feedback dialog. */
public final class Strings {
    public static final int alertTitle = R.string.aiguard_alert_title;
    public static final int videoCallMessage = R.string.aiguard_video_call_message;
    public static final int ignore = R.string.aiguard_ignore;
    public static final int hangUp = R.string.aiguard_hang_up;
    public static final int acknowledge = R.string.aiguard_acknowledge;
    public static final int feedbackTitle = R.string.aiguard_feedback_title;
    public static final int voiceFeedbackMessage = R.string.aiguard_voice_feedback_message;
    public static final int videoFeedbackMessage = R.string.aiguard_video_feedback_message;
    public static final int markFalsePositive = R.string.aiguard_mark_false_positive;
}
