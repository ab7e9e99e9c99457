/*
 * Describes a reply that carries only a status code and a description.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.h_2

data class ResultRequestResponse(
  override val code: Int,
  override val desc: String,
) : h_2 {
  /**
   * The type is Nothing, so reading data always throws instead of returning a value.
   */
  override val data: Nothing
    get() = throw IllegalStateException("There is nothing.")
}
