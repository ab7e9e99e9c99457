package com.miui.guardprovider.sdk.android.pojo

import core.Condition
import core.RecordEntry
import json.JsonName

/** Model for black gray trait rules */
data class BlackGrayTraitRecord(
    val id: Long = 0L,

    @JsonName("rule_name")
    override val name: String,

    override val isIntercept: Boolean = false,

    override val forbiddenInstall: Boolean = false,

    override val condition: Condition,

    override val strings: List<ConditionVariable>,

    override val version: Int,

) : Trait, RecordEntry
