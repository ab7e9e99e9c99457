/*
 * Listener receiving one TranslateResult with both languages and both texts.
 */
package com.xiaomi.ai.vision.sdk.callback

import com.xiaomi.ai.vision.sdk.model.TranslateResult

interface TextTranslateCallback {
  fun onResult(result: TranslateResult)
}
