/*
 * Carries a risk category ID and optional tip text, and is built by ThreatInfo.asUnifiedRiskyInfo.
 */
package com.miui.guardprovider.sdk.android.pojo

/**
 * 统一的风险提示信息
 */
data class UnifiedRiskyInfo(
    /**
     * 风险分类ID
     */
    val riskType: Int,
    /**
     * 风险提示文本，可能为空
     */
    val unifiedText: String?
) {
    override fun toString(): String {
        return "UnifiedRiskyInfo(riskType=$riskType, unifiedText=$unifiedText)"
    }
}
