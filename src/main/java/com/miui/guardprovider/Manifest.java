/*
 * String constants naming two permissions: the provider permission and the file-proxy permission.
 */
package com.miui.guardprovider;

public final class Manifest {
    public static final class permission {
        public static final String Guard_Provider = "com.miui.guardprovider.permission.Guard_Provider";

        public static final String FILE_PROXY = "miui.permission.FILE_PROXY";
    }
}
