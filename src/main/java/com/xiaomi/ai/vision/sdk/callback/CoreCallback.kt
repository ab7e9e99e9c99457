/*
 * Listener contract for events, availability changes, interruptions and coded errors.
 */
package com.xiaomi.ai.vision.sdk.callback

interface CoreCallback {
  fun onEvent(code: Int, msg: String)
  fun onAvailableChanged(available: Boolean)
  fun onInterrupt(reason: String)

  fun onError(code: Int, msg: String)
}
