/*
 * Turns a URL rule's level into flags: level 1 warns only, level 2 or higher also forbids
 * installing.
 */
package com.miui.guardprovider.sdk.android.pojo

import risk.InstallRisk

data class UrlTraitRecord(
    val id: Long,
    val ruleId: Long,
    val threatName: String,
    val level: Int,
    val similarity: Double,
    val urlList: List<String>
) : InstallRisk {
    val warning = level >= 1
    override val forbiddenInstall = level >= 2
}
