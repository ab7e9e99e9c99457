/*
 * Identifies one allowed package by name and certificate digests, plus a status; only the SHA-256
 * digest may be null.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.i_2
import J1.j_2

data class InnocentPackage(
    val packageName: String,
    val apkCertificateMD5: String,
    val apkCertificateSHA256: String?,
    override val status: j_2
) : i_2
