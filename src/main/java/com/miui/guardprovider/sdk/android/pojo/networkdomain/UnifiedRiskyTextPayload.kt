/*
 * Bundles a list of UnifiedText entries with the version number of that data.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class UnifiedRiskyTextPayload(val textList: List<UnifiedText>, val dataVersion: Int)
