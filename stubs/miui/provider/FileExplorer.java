/*
 * Stand-in for the MIUI framework's miui.provider.FileExplorer (outside code that cannot be had): the
 * contract of the file manager's whitelist of folders that cleaners must keep. FileExplorerProvider
 * answers it on this host.
 */
package miui.provider;

import android.net.Uri;

public class FileExplorer {
    public static final String AUTHORITY = "fileexplorer";

    public interface WhiteListColumns {
        Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/whitelist");
        String PATH = "path";
    }
}
