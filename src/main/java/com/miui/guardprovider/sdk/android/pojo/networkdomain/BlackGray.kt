/*
 * Describes one status-tracked rule that pairs a condition with its variables and carries an
 * integer version.
 */
package com.miui.guardprovider.sdk.android.pojo.networkdomain

import network.RecordStatus
import network.StatusRecord

import com.miui.guardprovider.sdk.android.pojo.Condition
import com.miui.guardprovider.sdk.android.pojo.ConditionVariable

/**
 * The intercept and install-disable flags are held as Int values, not Booleans.
 */
data class BlackGray(
    val ruleName: String,
    val isIntercept: Int,       //是否拦截
    val isDisableInstall: Int,  // 禁止安装
    val strings: List<ConditionVariable>,
    val condition: Condition,
    val version: Int,
    override val status: RecordStatus
) : StatusRecord
