/*
 * A response carrying a code, a nullable desc and a BlackGraysData payload, as overrides of h_2.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.h_2

data class BlackGraysResponse(
    override val code: Int,
    override val desc: String?,
    override val data: BlackGraysData
) : h_2
