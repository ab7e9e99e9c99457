/*
 * Wraps a list of CloudScanPayload results with a status code and optional description as a
 * BaseResponse.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import domain.BaseResponse

internal data class CloudScanResponse(
    override val code: Int,
    override val desc: String?,
    override val data: List<CloudScanPayload>,
) : BaseResponse<List<CloudScanPayload>>
