package com.miui.guardprovider.sdk.android.pojo

import core.Condition
import core.RecordEntry
import json.JsonName

/** Model for characteristic rules */
data class CharacteristicRecord(
    val id: Long = 0L,

    @JsonName("rule_name")
    override val name: String,

    override val isIntercept: Boolean = false,

    override val forbiddenInstall: Boolean = false,

    override val strings: List<ConditionVariable>,

    override val condition: Condition,

    @JsonName("threat_name")
    val threatName: String,

    override val version: Int,

) : Trait, RecordEntry
