/*
 * Describes an APK by package name, versionCode, certificate MD5 and SHA-256, mfFileSHA256 and app
 * name, all held as Strings.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class CloudScanApkInfo(
    val packageName: String,
    val versionCode: String,
    val apkCertificateMD5: String,
    val apkCertificateSHA256: String,
    val mfFileSHA256: String,
    val appName: String,
)
