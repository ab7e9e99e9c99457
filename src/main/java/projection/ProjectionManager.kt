/*
 * Shows the system's screen-capture consent screen for an activity and reports through the
 * callback whether the user accepted. The constructor is private, so all callers use the one
 * shared instance.
 */
package projection

import android.app.Activity
import android.media.projection.MediaProjectionManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Asks the system for the screen-projection (media projection) consent and answers whether the
 * user granted it.
 */
class ProjectionManager private constructor() {

    fun requestProjectionMgrPermission(activity: ComponentActivity, callback: (Boolean) -> Unit) {
        // !! throws when the system returns no MediaProjectionManager.
        val manager = activity.getSystemService(MediaProjectionManager::class.java)!!
        // Registered without a lifecycle so it can be asked for after the activity has started.
        var launcher: ActivityResultLauncher<android.content.Intent>? = null
        launcher = activity.activityResultRegistry.register(
            "projection_consent", ActivityResultContracts.StartActivityForResult()
        ) { result ->
            launcher?.unregister()
            // Only RESULT_OK counts as granted; backing out of the consent screen gives false.
            callback(result.resultCode == Activity.RESULT_OK)
        }
        // launcher is assigned before any result can arrive, so the result lambda finds it and
        // unregisters the key after the single answer.
        launcher.launch(manager.createScreenCaptureIntent())
    }

    companion object {
        val shared = ProjectionManager()
    }
}
