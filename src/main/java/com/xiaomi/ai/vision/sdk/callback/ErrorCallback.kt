/*
 * Single-method listener receiving an integer error code with a message.
 */
package com.xiaomi.ai.vision.sdk.callback

interface ErrorCallback {
  fun onError(code: Int, msg: String)
}
