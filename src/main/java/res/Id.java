/*
 * Names the title and message view ids of the alert layout.
 */
package res;

import com.miui.guardprovider.R;

/** View ids of the alert screen's layout. */
public final class Id {
    public static final int alertTitle = R.id.aiguard_alert_title;
    public static final int alertMessage = R.id.aiguard_alert_message;
}
