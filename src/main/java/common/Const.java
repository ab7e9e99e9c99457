package common;

import android.Manifest;

/** Constants of the permission screen. */
public final class Const {
    /** The permissions the AI guard asks for before it starts. */
    public static final String[] REQUIRED_PERMISSION_LIST = {Manifest.permission.RECORD_AUDIO};
}
