/*
 * Immutable result pairing source and destination text with their languages and id.
 */
package com.xiaomi.ai.vision.sdk.model

data class TranslateResult(
  val id: String,
  val srcLang: String,
  val destLang: String,
  val srcText: String,
  val destText: String
)
