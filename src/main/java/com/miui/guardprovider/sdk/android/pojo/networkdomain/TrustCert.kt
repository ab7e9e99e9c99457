/*
 * Pairs a developer name and a certificate SHA-256 with a j_2 status.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.i_2
import J1.j_2

data class TrustCert(
  val developer: String,
  val apkCertificateSHA256: String,
  override val status: j_2,
) : i_2
