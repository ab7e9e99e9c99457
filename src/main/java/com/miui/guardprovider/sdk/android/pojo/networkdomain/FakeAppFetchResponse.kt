/*
 * A BaseResponse carrying a FakeAppsPayload, with its own msg field alongside the inherited desc.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import domain.BaseResponse

internal data class FakeAppFetchResponse(
    override val code: Int,
    val msg: String?,
    override val data: FakeAppsPayload,
    override val desc: String? = null,
): BaseResponse<FakeAppsPayload> {
    /**
     * Prints msg, but leaves desc out of the printed form.
     */
    override fun toString(): String = "FakeAppFetchResponse(code=$code, msg=$msg, data=$data)"
}
