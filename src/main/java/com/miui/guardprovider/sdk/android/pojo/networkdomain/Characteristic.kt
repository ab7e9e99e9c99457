/*
 * An immutable rule record holding a name, two integer flags, a version, a threat name, a
 * ConditionVariable list and a Condition.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import J1.i_2
import J1.j_2

import com.miui.guardprovider.sdk.android.pojo.Condition
import com.miui.guardprovider.sdk.android.pojo.ConditionVariable

/**
 * Meets i_2 through the status property, which is typed j_2.
 */
data class Characteristic(
    val ruleName: String,
    val isIntercept: Int,
    val isDisableInstall: Int,
    val version: Int,
    val strings: List<ConditionVariable>,
    val condition: Condition,
    val threatName: String,
    override val status: j_2,
) : i_2
