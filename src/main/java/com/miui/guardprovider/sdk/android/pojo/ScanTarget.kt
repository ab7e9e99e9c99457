package com.miui.guardprovider.sdk.android.pojo

import java.io.IOException
import java.io.InvalidObjectException
import java.io.ObjectInputStream
import java.io.Serializable

sealed class ScanTarget private constructor(
    var pathPattern: String
) : Serializable {
    /**
     * Read-only view of pathPattern, which stays a var only so readObject can assign it after
     * construction.
     */
    val pattern: String get() = pathPattern

    override fun equals(other: Any?): Boolean {
        // A null or non-ScanTarget argument yields a null right side, so the result is false.
        return pattern == (other as? ScanTarget)?.pattern
    }

    override fun hashCode(): Int = pattern.hashCode()

    override fun toString(): String = pattern

    // 兼容处理：允许从 "pathPattern" 或 "pattern" 字段反序列化
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(ois: ObjectInputStream) {
        val fields = ois.readFields()
        val firstPath = try { fields.get("pathPattern", null) as? String } catch (_: IllegalArgumentException) { null }
        val secondPattern = try { fields.get("pattern", null) as? String } catch (_: IllegalArgumentException) { null }
        // "pathPattern" wins over "pattern". A name unknown to the stream's class descriptor
        // throws IllegalArgumentException, which is read here as null. If neither field holds a
        // String, deserialization fails.
        pathPattern = firstPath ?: secondPattern ?: throw InvalidObjectException("Both pathPattern and pattern are null")
    }

    class SpecifiedFile(pathPattern: String) : ScanTarget(pathPattern) {
        companion object {
            private const val serialVersionUID: Long = -2936914088852542767L
        }
    }

    /**
     * Deserializing can create a second Dex instance, and it still equals Dex because equality
     * compares patterns, not references.
     */
    object Dex : ScanTarget(PATH_PATTERN_DEX) {
        private const val serialVersionUID: Long = 1920975982624641042
    }

    object So : ScanTarget(PATH_PATTERN_SO) {
        private const val serialVersionUID: Long = 2825193117588786909
    }

    object MF : ScanTarget(PATH_PATTERN_MF) {
        private const val serialVersionUID: Long = -7238831759181828498
    }

    object AndroidManifest : ScanTarget(PATH_PATTERN_ANDROID_MANIFEST) {
        private const val serialVersionUID: Long = -2875842992870777157
    }

    object AppVersionCode : ScanTarget(ATTR_PATTERN_app_version_code)
    object AppVersionName : ScanTarget(ATTR_PATTERN_app_version_name)
    object AppPackageName : ScanTarget(ATTR_PATTERN_app_package_name)
    object AppLabel : ScanTarget(ATTR_PATTERN_app_label)

    object AppSignMd5 : ScanTarget(ATTR_PATTERN_app_sign_md5)
    object AppSignSha256 : ScanTarget(ATTR_PATTERN_app_sign_sha256)

    companion object {
        private const val serialVersionUID: Long = -6187508052435187534

        const val PATH_PATTERN_DEX = "/*.dex"
        const val PATH_PATTERN_SO = "/lib/**/*.so"
        const val PATH_PATTERN_ANDROID_MANIFEST = "/AndroidManifest.xml"
        const val PATH_PATTERN_MF = "/META-INF/MANIFEST.MF"

        /**
         * Attribute targets use a "?" prefix, which keeps them distinct from the "/"-rooted path
         * patterns above.
         */
        const val ATTR_PATTERN_app_version_code = "?app_version_code"
        const val ATTR_PATTERN_app_version_name = "?app_version_name"
        const val ATTR_PATTERN_app_package_name = "?app_package_name"
        const val ATTR_PATTERN_app_label = "?app_label"
        const val ATTR_PATTERN_app_sign_md5 = "?app_sign_md5"
        const val ATTR_PATTERN_app_sign_sha256 = "?app_sign_sha256"
    }
}
