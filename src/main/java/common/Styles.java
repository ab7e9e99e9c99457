/*
 * Names the alert-dialog theme that the permission screen uses, the same style that res.Style
 * names.
 */
package common;

import com.miui.guardprovider.R;

/** Styles of the permission screen. */
public final class Styles {
    public static final int alertDialogTheme = R.style.AiGuardAlertDialog;
}
