/*
 * Carries one app's cloud scan verdict: the package's identity, an optional threat name, a set of
 * ScanResultType flags and an integer risk type. ResultTypeAdapter converts each ScanResultType to
 * and from a JSON string holding its exact constant name.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.EnumSet

data class CloudScanPayload(
    val threatName: String?,
    val packageName: String,
    val versionCode: Int,
    val apkCertificateSHA256: String,
    val resultType: EnumSet<ScanResultType>,
    val riskType: Int,
) {
    enum class ScanResultType {
        /**
         * 正常结果
         */
        Clean,

        /**
         * 病毒
         */
        Threats,

        /**
         * 黑灰产
         */
        BlackGrays,

        /**
         * 风险
         */
        Risks,

        /**
         * 未检出
         */
        Unknown;
    }

    // Writes and reads ScanResultType as its constant name.
    class ResultTypeAdapter : JsonSerializer<ScanResultType>, JsonDeserializer<ScanResultType> {
        override fun serialize(
            src: ScanResultType,
            type: Type?,
            context: JsonSerializationContext?
        ): JsonElement {
            return JsonPrimitive(src.name)
        }

        override fun deserialize(
            json: JsonElement,
            type: Type?,
            context: JsonDeserializationContext?
        ): ScanResultType {
            // valueOf is case-sensitive and throws IllegalArgumentException for unlisted names
            // such as "clean", so an unknown server value fails the parse instead of becoming
            // Unknown.
            return ScanResultType.valueOf(json.asString)
        }
    }
}
