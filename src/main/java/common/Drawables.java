/*
 * Gives the permission screen's projection icon a name outside the R class.
 */
package common;

import com.miui.guardprovider.R;

/** Drawables of the permission screen. */
public final class Drawables {
    public static final int projectionIcon = R.drawable.aiguard_projection_icon;
}
