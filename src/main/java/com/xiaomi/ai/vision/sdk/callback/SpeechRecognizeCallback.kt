/*
 * Listener for recognition sessions keyed by a string id, reporting start, stop and each
 * RecognizeResult.
 */
package com.xiaomi.ai.vision.sdk.callback

import com.xiaomi.ai.vision.sdk.model.RecognizeResult

interface SpeechRecognizeCallback {
  fun onRecognizeStart(id: String)

  fun onRecognizeStop(id: String)

  fun onRecognizeResult(id: String, result: RecognizeResult)
}
