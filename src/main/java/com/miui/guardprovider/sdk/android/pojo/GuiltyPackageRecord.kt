package com.miui.guardprovider.sdk.android.pojo

/**
 * Model for scan guilty package records
 */
data class GuiltyPackageRecord(
    val id: Long = 0L,

    /** 包名 */
    val packageName: String,

    /** 证书的 MD5 */
    val signaturesMd5: String,

    /** 证书的 SHA-256 */
    val signaturesSha256: String?,

    /** 版本 code，可不提供 */
    val versionCode: Int?,

    /** 威胁名称 */
    val threatName: String,

    /** mf sha 256，可选 */
    val mfSha256: String?,
)
