/*
 * Wraps a guilty-package blocklist payload with an integer code and a description string.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.h_2

data class GuiltyPackagesResponse(
    override val code: Int,
    override val desc: String,
    override val data: GuiltyPackagesData

) : h_2<GuiltyPackagesData>
