package com.xiaomi.ai.vision.sdk.model

/**
 * 语音识别结果数据类
 *
 * @param segId 分段ID
 * @param srcStr 原始识别字符串
 * @param destStr 目标字符串
 * @param srcLang 源语言
 * @param destLang 目标语言
 * @param speakId 说话人ID（默认值：0）
 * @param timestamp 分词时间戳列表
 * @param segTimestamp 分段时间戳
 * @param isFinal 是否最终结果（默认false）
 * */
data class RecognizeResult(
  var segId: Int,
  var srcStr: String,
  var destStr: String,
  var srcLang: String,
  var destLang: String,
  var speakId: Int = 0,
  var timestamp: List<WordTimestamp>,
  var segTimestamp: Long,
  var isFinal: Boolean = false
)
