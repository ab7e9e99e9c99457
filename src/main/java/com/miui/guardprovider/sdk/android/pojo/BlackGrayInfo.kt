package com.miui.guardprovider.sdk.android.pojo

/**
 * Black gray info
 *
 * @property ruleName
 * @property version
 * @property isIntercept
 * @property authority
 * @property hitFiles
 */
data class BlackGrayInfo(
    internal val ruleName: String?,
    internal val version: Int,
    internal val isIntercept: Boolean,
    internal val authority: String,
    internal val hitFiles: String?,
)
