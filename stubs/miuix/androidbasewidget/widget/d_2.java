/*
 * Stand-in for the MIUI widget library's link movement method, under the name the permission screen
 * imports (outside code that cannot be had): makes the links of a message clickable.
 */
package miuix.androidbasewidget.widget;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

public class d_2 extends LinkMovementMethod {
    private static d_2 instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }
}
