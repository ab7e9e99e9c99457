/*
 * Holds a risk type and five tip strings; id defaults to 0 when not given.
 */
package com.miui.guardprovider.sdk.android.pojo

data class UnifiedTextRecord(
    val id: Long = 0,
    val riskType: Int,
    val secRiskTipChs: String,
    val secRiskTipCht: String,
    val secRiskTipEn: String,
    val secRiskTipBo: String,
    val secRiskTipUig: String,
)
