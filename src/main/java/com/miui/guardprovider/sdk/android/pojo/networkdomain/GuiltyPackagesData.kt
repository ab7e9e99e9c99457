/*
 * Pairs a blocklist of guilty packages with an integer data version.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class GuiltyPackagesData(
    val blocklist: List<GuiltyPackage>,
    val dataVersion: Int
)
