/*
 * A response implementing h_2; unlike BlackGraysResponse, its desc here is non-null.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.h_2

data class CharacteristicsResponse(
    override val code: Int,
    override val desc: String,
    override val data: CharacteristicsData
) : h_2
