/*
 * Wraps the allowlist and developer-signature payload with an integer code and description, in the
 * same shape as the guilty-package response.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.h_2

data class InnocentPackagesAndSignaturesResponse(
    override val code: Int,
    override val desc: String,
    override val data: InnocentPackagesAndSignatures
) : h_2<InnocentPackagesAndSignatures>
