/*
 * Describes a reply with a code, a description that may be null, and a required
 * UnifiedRiskyTextPayload.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.h_2

data class UnifiedRiskyTextResponse(
  override val code: Int,
  override val desc: String?,
  override val data: UnifiedRiskyTextPayload,
) : h_2
