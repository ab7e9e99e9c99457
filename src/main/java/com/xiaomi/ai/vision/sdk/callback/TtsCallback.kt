/*
 * Listener for speech playback events, each tagged with a string id.
 */
package com.xiaomi.ai.vision.sdk.callback

interface TtsCallback {
  /**
   * Empty default body, so implementers need not override onSpeak.
   */
  fun onSpeak(id: String, text: String, lang: String) {
    // place holder

  }

  fun onReceiveData(id: String, data: ByteArray)
  fun onPlayStart(id: String, sampleRate: Int)
  fun onPlayFinish(id: String)
}
