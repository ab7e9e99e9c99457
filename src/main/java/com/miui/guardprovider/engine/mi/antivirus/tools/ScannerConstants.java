/*
 * Holds the value of the scanner's cloud-scan flag and the class and method names of the platform
 * package parser, kept as strings.
 */
package com.miui.guardprovider.engine.mi.antivirus.tools;

public class ScannerConstants {
    /**
     * Scan local and cloud service
     */
    public static final int FLAG_CLOUD_SCAN = 1;

    public static final String PACKAGE_PARSER_CLASS_STR = "android.content.pm.PackageParser";
    public static final String PACKAGE_PARSER_PACKAE_CLASS_STR = "android.content.pm.PackageParser$Package";
    public static final String COLLECT_CERTIFICATES_METHOD_STR = "collectCertificates";
    public static final String PARSE_PACKAGE_LITE_METHOD_STR = "parsePackageLite";
}
