/*
 * One rule-list entry: an app name paired with its ApproveStatus.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import domain.ApproveStatus

data class FakeApp(
    val appName: String,
    val approveStatus: ApproveStatus,
)
