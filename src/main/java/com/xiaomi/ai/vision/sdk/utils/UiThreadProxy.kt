/*
 * Wraps an object in a dynamic proxy and replays each interface call on the main looper's thread
 * through a Handler, so callers on any thread reach the target there. getProxy builds the proxy,
 * and invoke queues each call and returns at once.
 */
package com.xiaomi.ai.vision.sdk.utils

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class UiThreadProxy<T : Any>(
    private val target: T,
    private val uiHandler: Handler = Handler(Looper.getMainLooper())
) : InvocationHandler {

    companion object {
        const val TAG = "UiThreadProxy"
    }

    fun getProxy(): T {
        @Suppress("UNCHECKED_CAST")
        return Proxy.newProxyInstance(
            target::class.java.classLoader,
            target::class.java.interfaces,
            this
        ) as T
    }

    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        // Object's own methods answer at once: a proxy equals only itself, and toString is the
        // target's.
        if (method.declaringClass == Any::class.java) {
            return when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                else -> method.invoke(target, *(args ?: emptyArray()))
            }
        }
        uiHandler.post {
            try {
                // Target exceptions reach here wrapped in InvocationTargetException and are only
                // logged, never passed to the caller.
                method.invoke(target, *(args?: emptyArray()))
            } catch (e: Exception) {
                Log.e(TAG, "invoke, e: $e")
            }
        }
        // Returned before the posted call runs, so the target's result never reaches the caller.
        return Unit
    }

}
