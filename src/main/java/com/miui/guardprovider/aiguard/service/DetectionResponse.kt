package com.miui.guardprovider.aiguard.service

/**
 * Holds a detection result as a status code and message, plus the model's outputs; the result and
 * probability are kept as strings.
 */
data class DetectionResponse(
    val code: Int,
    val message: String,
    val data: Data
) {
    data class Data(
        val checkRes: Boolean,
        val aiModelCode: Int,
        val aiModelMsg: String,
        val aiModelResult: String,
        val aiModelProbability: String,
    )
}
