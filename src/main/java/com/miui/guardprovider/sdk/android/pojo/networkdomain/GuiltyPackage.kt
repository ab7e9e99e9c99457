/*
 * A ScanItem for a flagged package: threat name, certificate MD5, and a nullable version code and
 * SHA-256 digests.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import domain.ScanItem
import domain.ScanStatus

data class GuiltyPackage(
    val threatName: String,
    val versionCode: Int?,
    val packageName: String,
    val apkCertificateMD5: String,
    val apkCertificateSHA256: String?,
    val mfFileSHA256: String?,
    override val status: ScanStatus,
) : ScanItem
