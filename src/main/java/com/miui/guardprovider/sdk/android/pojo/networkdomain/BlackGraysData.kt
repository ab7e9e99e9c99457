/*
 * Pairs a list of BlackGray entries with an integer dataVersion.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class BlackGraysData(
    val featureCodeList: List<BlackGray>,
    val dataVersion: Int,
)
