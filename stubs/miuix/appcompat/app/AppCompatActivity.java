/*
 * Stand-in for the MIUI widget library's miuix.appcompat.app.AppCompatActivity (outside code that
 * cannot be had): the screens' base activity, here a plain androidx FragmentActivity.
 */
package miuix.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
