/*
 * A key/value string tied to the ScanTarget it was read from. key() serves ConditionVariable, and
 * the target appears as "scanFile" in JSON and toString.
 */
package com.miui.guardprovider.sdk.android.pojo

import json.JsonName
import java.io.Serializable

data class StringItem(
    val key: String,
    val value: String,
    @field:JsonName("scanFile")
    val target: ScanTarget
): Serializable, ConditionVariable {
    override fun key(): String = key

    override fun toString(): String = """{"key": $key, "value": $value, "scanFile": $target}"""

    companion object {
        private const val serialVersionUID: Long = -3214361416424500732
    }
}
