/*
 * Carries one app's threat verdict together with its package identity, certificate and file
 * hashes, and system details; every field is required except hitFiles, which may be null.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

data class ResultReportData(
  val threatLevel: String,
  val threatName: String,
  val malwareCodeFeature: String,
  val version: Int,
  val packageName: String,
  val appName: String,
  val versionCode: Int,
  val apkCertificateMD5: String,
  val apkCertificateSHA256: String,
  val mfFileSHA256: String,
  val apkMd5: String,
  val apkSha256: String,
  val miuiVersion: String,
  val androidVersion: Int,
  val device: String,
  val uuid: String,
  val hitFiles: String?
)
