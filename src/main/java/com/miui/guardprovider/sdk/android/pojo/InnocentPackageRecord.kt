package com.miui.guardprovider.sdk.android.pojo

/**
 * Model for scan whitelist records
 */
data class InnocentPackageRecord(
    val id: Long = 0L,

    /** 包名 */
    val packageName: String,

    /** 证书的 SHA-256 */
    val signaturesSha256: String?,

    /** 证书的 MD5 */
    val signaturesMd5: String,
)
