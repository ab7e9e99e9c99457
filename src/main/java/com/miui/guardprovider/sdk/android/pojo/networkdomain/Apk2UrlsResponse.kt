/*
 * A network response with optional URL trait data, whose desc just reads msg.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import network.NetworkResponse

data class Apk2UrlsResponse(
    override val code: Int,
    val msg: String?,
    override val data: Apk2UrlsData?
) : NetworkResponse {
    /**
     * Delegating to msg means desc always returns whatever msg holds, including null.
     */
    override val desc: String? by this::msg
}
