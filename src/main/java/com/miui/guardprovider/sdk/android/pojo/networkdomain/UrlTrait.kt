/*
 * Describes a URL rule hit: rule id, threat name, level, similarity score, matched URLs and trait
 * status.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import trait.Trait
import trait.TraitStatus

data class UrlTrait(
    val ruleId: Long,
    val threatName: String,           // 威胁名称
    val level: Int,
    override val status: TraitStatus,
    val similarity: Double,
    val urlList: List<String>,
) : Trait
