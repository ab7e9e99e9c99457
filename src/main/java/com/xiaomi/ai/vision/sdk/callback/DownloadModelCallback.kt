/*
 * Listener for a download phase followed by decompression, each with start, float progress and end
 * callbacks, plus suspend, completion, cancellation and coded failure.
 */
package com.xiaomi.ai.vision.sdk.callback

interface DownloadModelCallback {
  fun onDownloadStart()
  fun onDownloadProgress(progress: Float)
  fun onDownloadEnd()
  fun onDownloadSuspend(reason: String)
  fun onDecompressStart()
  fun onDecompressProgress(progress: Float)
  fun onDecompressEnd()
  fun onComplete()
  fun onCancel(reason: String)
  fun onFail(code: Int, msg: String)
}
