package com.miui.guardprovider.sdk.android.pojo

import core.AppSource
import java.nio.file.Path

/** Application Info */
interface AndroidApp : AppSource {

    /** 包名 */
    val packageName: String

    override val path: Path

    /** 应用名称 */
    val appName: CharSequence

    val versionCode: Int

    /**
     * Nullable, unlike versionCode, so callers must handle apps without a version name.
     */
    val versionName: String?

    /** MF sha 256 */
    override val mfSha256: String?

    /** 证书的 MD5 */
    val signaturesMd5: String?

    /** 证书的 SHA-256 */
    val signaturesSha256: String?

    /** 安装来源 */
    val installer: String?

    val installed: Boolean
}
