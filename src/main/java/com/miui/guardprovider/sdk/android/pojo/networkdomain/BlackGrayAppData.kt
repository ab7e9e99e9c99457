/*
 * Pairs a list of BlackGrayApp entries with an integer dataVersion.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class BlackGrayAppData(
    val blocklist: List<BlackGrayApp>,
    val dataVersion: Int
)
