/*
 * Links a trusted installer's package name to its vendor. id defaults to 0 when unset.
 */
package com.miui.guardprovider.sdk.android.pojo

/**
 * 信任的应用安装器记录
 */
data class TrustInstallerRecord(
    val id: Long = 0L,
    val packageName: String,
    val vendor: String
) {
    override fun toString(): String {
        return "TrustInstallerRecord(id=$id, packageName=$packageName, vendor=$vendor)"
    }
}
