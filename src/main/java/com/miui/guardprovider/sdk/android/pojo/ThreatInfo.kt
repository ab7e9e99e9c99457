/*
 * Holds one threat hit and resolves its name to a ThreatType through ThreatTypeRegistry, which
 * supplies level and description. asUnifiedRiskyInfo takes the risk category from the type's
 * RiskAnnotation and picks locale-specific tip text from RiskTextDao. If no tip is found, it falls
 * back to the type's description.
 */
package com.miui.guardprovider.sdk.android.pojo

import threat.RiskAnnotation
import threat.ThreatType
import threat.ThreatTypeRegistry
import android.content.Context
import com.miui.guardprovider.sdk.android.db.RiskTextDao
import java.util.Locale

data class ThreatInfo(
    val threatName: String,
    internal val codeFeature: String?,
    internal val version: Int,
    internal val isIntercept: Boolean,
    internal val authority: String,
    internal val hitFiles: String? = null
) {
    /**
     * Resolved again on every access, because nothing is cached.
     */
    internal val threatType: ThreatType get() = ThreatTypeRegistry.fromName(threatName)
    val threatLevel: String get() = threatType.level()

    fun getThreatDesc(context: Context): String {
        return threatType.description(context)
    }

    internal fun asUnifiedRiskyInfo(context: Context, dao: RiskTextDao): UnifiedRiskyInfo {
        val riskType = threatType::class.java.getAnnotation(RiskAnnotation::class.java)?.riskType
            ?: throw IllegalStateException("Required value was null.")
        var text = dao.findUnifiedText(riskType)?.let { record ->
            when (Locale.getDefault().toLanguageTag()) {
                "bo-CN" -> record.secRiskTipBo
                "zh-CN" -> record.secRiskTipChs
                "zh-TW" -> record.secRiskTipCht
                "ug-CN" -> record.secRiskTipUig
                else -> record.secRiskTipEn
            }
        }
        // Covers both a missing DAO record and a null tip column for the chosen language.
        if (text == null) {
            text = getThreatDesc(context)
        }
        return UnifiedRiskyInfo(riskType, text)
    }

    override fun toString(): String {
        return "ThreatInfo(isIntercept=$isIntercept, version=$version, threatName='$threatName', authority='$authority')"
    }

    companion object {
        const val THREAT_LEVEL_MALWARE = "Malware"
        const val THREAT_LEVEL_UA = "UA"
    }
}
