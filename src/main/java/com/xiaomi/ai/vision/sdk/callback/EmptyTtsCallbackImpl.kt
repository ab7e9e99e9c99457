/*
 * Open class overriding all four TtsCallback methods, including onSpeak, which the interface
 * already gives an empty default, so subclasses can override each one individually.
 */
package com.xiaomi.ai.vision.sdk.callback

open class EmptyTtsCallbackImpl : TtsCallback {
  override fun onPlayStart(id: String, sampleRate: Int) {
    TODO("Not yet implemented")
  }

  override fun onReceiveData(id: String, data: ByteArray) {
    TODO("Not yet implemented")
  }

  override fun onPlayFinish(id: String) {
    TODO("Not yet implemented")
  }

  override fun onSpeak(id: String, text: String, lang: String) {
    TODO("Not yet implemented")
  }
}
