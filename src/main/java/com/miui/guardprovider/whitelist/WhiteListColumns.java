/*
 * Holds the content URI at which the whitelist provider is reached.
 */
package com.miui.guardprovider.whitelist;

import android.net.Uri;

/**
 * The md5 whitelist that GuardProvider serves.
 */
public class WhiteListColumns {
    public static final Uri VIRUS_CONTENT_URI = Uri.parse("content://guard/virus");
}
