/*
 * Carries a data version together with the list of URL traits it belongs to.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class Apk2UrlsData(
    val dataVersion: Int,
    val apk2UrlList: List<UrlTrait>
)
