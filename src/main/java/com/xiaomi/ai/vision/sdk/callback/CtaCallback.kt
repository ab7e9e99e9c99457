/*
 * Two-callback listener: onShow signals display, then onResult delivers a boolean outcome.
 */
package com.xiaomi.ai.vision.sdk.callback

interface CtaCallback {
  fun onShow()
  fun onResult(result: Boolean)
}
