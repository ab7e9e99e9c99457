/*
 * Groups the FakeApp rule list with an integer dataVersion.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

internal data class FakeAppsPayload(
    val dataVersion: Int,
    val hyperosFraudAppRuleList: List<FakeApp>,
)
