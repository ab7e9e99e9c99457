/*
 * Re-exports the permission screen's string resource ids under short names, grouped by dialog: the
 * privacy agreement, the denied-permission notice, the audio rationale and the screen-projection
 * prompt. Each value is a resource id fixed at build time, not text, so it has to go through
 * getString or setText to show anything.
 */
package common;

import com.miui.guardprovider.R;

/** Strings of the permission screen. */
public final class Strings {
    public static final int privacyAgreementTitle = R.string.aiguard_privacy_agreement_title;
    public static final int privacyAgreementMessage = R.string.aiguard_privacy_agreement_message;
    public static final int privacyAgreementMessageExtended = R.string.aiguard_privacy_agreement_message_extended;
    public static final int agree = R.string.aiguard_agree;
    public static final int permissionDeniedTitle = R.string.aiguard_permission_denied_title;
    public static final int permissionDeniedMessage = R.string.aiguard_permission_denied_message;
    public static final int grantPermission = R.string.aiguard_grant_permission;
    public static final int recordAudioRationaleTitle = R.string.aiguard_record_audio_rationale_title;
    public static final int recordAudioRationaleMessage = R.string.aiguard_record_audio_rationale_message;
    /**
     * These four ids make one dialog: its title, its message and its two buttons.
     */
    public static final int projectionDialogTitle = R.string.aiguard_projection_dialog_title;
    public static final int projectionDialogMessage = R.string.aiguard_projection_dialog_message;
    public static final int projectionDialogCancel = R.string.aiguard_projection_dialog_cancel;
    public static final int projectionDialogConfirm = R.string.aiguard_projection_dialog_confirm;
}
