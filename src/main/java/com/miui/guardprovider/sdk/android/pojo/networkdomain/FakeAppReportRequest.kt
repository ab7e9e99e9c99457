/*
 * Report of one app's name, package, signing digests, business type, detect result and client
 * time, with each field tagged by a snake_case @JsonName such as sign_md5.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import serialization.JsonName

data class FakeAppReportRequest(
    @JsonName("app_name") val appName: String,
    @JsonName("package_name") val packageName: String,
    @JsonName("sign_md5") val signatureMd5: String,
    @JsonName("sign_sha256") val signatureSha256: String,
    @JsonName("business_type") val businessType: String,
    @JsonName("detect_result") val detectResult: String,
    @JsonName("client_time") val clientTime: Long,
)
