/*
 * Exception with an optional message and cause, both null when omitted.
 */
package com.miui.guardprovider.natives

/**
 * JvmOverloads gives Java callers no-argument, message-only and message-and-cause constructors.
 */
class RustException @JvmOverloads constructor(
    override val message: String? = null,
    override val cause: Throwable? = null
) : Exception(message, cause) {
    companion object {
        @Suppress("ConstPropertyName")
        private const val serialVersionUID: Long = -5421040801170430955L
    }
}
