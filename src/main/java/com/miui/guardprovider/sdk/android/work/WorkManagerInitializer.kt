/*
 * Initializes WorkManager at startup through androidx.startup, using the configuration from the
 * provided WorkComponent, with no prerequisite initializers.
 */
package com.miui.guardprovider.sdk.android.work

import di.WorkComponent
import android.content.Context
import androidx.startup.Initializer
import androidx.work.WorkManager

internal class WorkManagerInitializer : Initializer<WorkManager> {
    private val componentProvider = createWorkComponentProvider()

    override fun create(context: Context): WorkManager {
        // initialize must come before getInstance, and calling it twice in one process throws
        // IllegalStateException.
        WorkManager.initialize(context, componentProvider.getComponent().configuration)
        return WorkManager.getInstance(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    interface WorkComponentProvider {
        fun getComponent(): WorkComponent
    }
}
