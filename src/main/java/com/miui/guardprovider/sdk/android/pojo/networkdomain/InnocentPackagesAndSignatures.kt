/*
 * Bundles the package allowlist and the developer trust certificates, each with its own version
 * number.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class InnocentPackagesAndSignatures(
    val allowlist: List<InnocentPackage>,
    val developerSignList: List<TrustCert>,
    val developerVersion: Int,
    val allowlistVersion: Int
)
