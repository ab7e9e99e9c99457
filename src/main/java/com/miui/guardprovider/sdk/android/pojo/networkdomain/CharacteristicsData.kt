/*
 * Pairs a list of Characteristic entries with an integer dataVersion.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class CharacteristicsData(
    val featureCodeList: List<Characteristic>,
    val dataVersion: Int,
)
