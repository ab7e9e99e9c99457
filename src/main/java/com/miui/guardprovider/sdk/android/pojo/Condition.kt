/*
 * Wraps a nonempty expression string, checked at construction by passing it to ExpressionEngine,
 * and reduces it to a Boolean from either a fixed name-to-Boolean map or a suspending supplier
 * queried by name through EvaluatingCache.
 */
package com.miui.guardprovider.sdk.android.pojo

import N4.c_2
import N4.e_2
import N4.n_2

import engine.ExpressionEngine

import kotlinx.coroutines.runBlocking

/**
 * 条件语句
 */
@JvmInline
value class Condition internal constructor(private val rawExp: String) {

    /**
     * An empty string fails here with IllegalArgumentException before the engine is called.
     */
    init {
        require(rawExp.isNotEmpty()) {
            "Bad input expression:$rawExp"
        }
        // The returned value is discarded; an e_2 thrown by the engine is rethrown as
        // IllegalArgumentException, so construction fails.
        try {
            //test grammar
            ExpressionEngine.getInstance().b(rawExp)
        } catch (e: e_2) {
            throw IllegalArgumentException("Bad input expression:$rawExp")
        }
    }

    fun reduce(supplier: suspend (String) -> Boolean): Boolean {
        // Unlike the map overload, an e_2 thrown here is not converted.
        return ExpressionEngine.getInstance().b(rawExp).b(EvaluatingCache(supplier)) as Boolean
    }

    fun reduce(matches: Map<String, Boolean>): Boolean {
        try {
            return ExpressionEngine.getInstance().b(rawExp).b(n_2(matches)) as Boolean
        } catch (e: e_2) {
            throw IllegalArgumentException(e.message)
        }
    }

    /**
     * Context that asks [eval] for names it does not hold yet and caches the answers in [map].
     */
    private class EvaluatingCache(
        private val map: c_2 = n_2(),
        private val eval: suspend (String) -> Boolean,
    ) : c_2 {

        constructor(supplier: suspend (String) -> Boolean) : this(eval = supplier)

        override fun a(key: String, value: Any) {
            map.a(key, value)
        }

        override fun c(key: String): Boolean = map.c(key)

        override fun b(name: String): Boolean {
            val result = map.b(name)
            return if (result == null) {
                // runBlocking bridges the suspending supplier into this non-suspending override by
                // blocking the calling thread until it answers.
                val answer: Boolean = runBlocking {
                    eval(name)
                }
                map.a(name, answer)
                answer
            } else result as Boolean
        }

    }
}
