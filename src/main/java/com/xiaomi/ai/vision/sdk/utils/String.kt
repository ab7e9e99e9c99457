/*
 * Parses a string into the reified type T when it is Boolean, Int, Long, Float or Double, and
 * otherwise casts the string itself to T.
 */
package com.xiaomi.ai.vision.sdk.utils

@Suppress("UNCHECKED_CAST")
internal inline fun <reified T> String.covert(): T {
    return if (T::class == Boolean::class) {
        toBoolean() as T
    } else if (T::class == Int::class) {
        toInt() as T
    } else if (T::class == Long::class) {
        toLong() as T
    } else if (T::class == Float::class) {
        toFloat() as T
    } else if (T::class == Double::class) {
        toDouble() as T
    } else this as T
}
