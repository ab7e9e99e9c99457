/*
 * Pairs a developer with a SHA-256 certificate fingerprint. id defaults to 0 when none is
 * assigned.
 */
package com.miui.guardprovider.sdk.android.pojo

/**
 * 证书记录
 */
data class TrustCertRecord(
    val id: Long = 0L,
    val developer: String,
    val fingerprintSha256: String
) {
    override fun toString(): String {
        return "TrustCertRecord(id=$id, developer=$developer, fingerprintSha256=$fingerprintSha256)"
    }
}
