/*
 * Contract for a named condition and its strings. getCondition returns conditionValue unless it is
 * overridden.
 */
package com.miui.guardprovider.sdk.android.pojo

interface Trait {
    val conditionValue: String

    fun getCondition(): String = conditionValue

    val strings: List<*>

    val name: String

    companion object
}
