package com.miui.guardprovider.sdk.android.pojo.networkdomain

// 统一提示语信息
data class UnifiedText(
    val riskType: Int,
    val secRiskTipChs: String,
    val secRiskTipCht: String,
    val secRiskTipEn:  String,
    val secRiskTipBo:  String,
    val secRiskTipUig: String
)
