/*
 * Names the alert dialog theme, the same style that common.Styles uses.
 */
package res;

import com.miui.guardprovider.R;

/** Styles of the alert screen. */
public final class Style {
    public static final int alertDialogTheme = R.style.AiGuardAlertDialog;
}
