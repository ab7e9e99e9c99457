/*
 * Identifies an app by package name and three hash strings, with a status.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import network.RecordStatus
import network.StatusRecord

data class BlackGrayApp(
    val versionCode: Int?,
    val packageName: String,
    val apkCertificateMD5: String,
    val apkCertificateSHA256: String,
    val mfFileSHA256: String,
    override val status: RecordStatus
) : StatusRecord
