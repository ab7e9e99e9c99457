/*
 * Names the alert screen's dialog layout resource.
 */
package res;

import com.miui.guardprovider.R;

/** Layouts of the alert screen. */
public final class Layout {
    public static final int alertDialog = R.layout.aiguard_alert_dialog;
}
