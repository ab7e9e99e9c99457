/*
 * Walks the user through consent before screen projection is requested: a privacy agreement, the
 * microphone permission, a start confirmation, and then the projection permission itself. onCreate
 * picks the first step from two stored flags and the audio permission state, and each dialog
 * either calls the next step or finishes the activity. The agreement is kept both in a secure
 * system setting and in activity preferences, and start consent is kept in the same preferences,
 * so later launches skip dialogs already accepted. The activity sets RESULT_OK only when
 * projection is granted.
 */
package com.miui.guardprovider.aiguard

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.Spanned
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.edit
import androidx.core.text.HtmlCompat

import common.Const
import common.Drawables
import common.Strings
import common.Styles

import java.util.Locale

import miuix.androidbasewidget.widget.d_2
import miuix.appcompat.app.AlertDialog
import miuix.appcompat.app.AppCompatActivity
import miuix.core.util.SystemProperties

import projection.ProjectionManager

class PermissionRequestActivity : AppCompatActivity() {

    /**
     * The launcher is registered as a field initializer, so it exists before the activity starts,
     * as the result API requires. Only RECORD_AUDIO is checked among the results, so other entries
     * in the list are ignored, and a missing entry counts as denied and leads back to the
     * rationale dialog.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissionResults ->
        if (permissionResults[Manifest.permission.RECORD_AUDIO] == true) {
            Log.i("PermissionRequest", "Required permissions have been granted.")
            showStartDialog()
        } else {
            showRecordAudioRationale()
        }
    }

    /**
     * Finishes whether or not projection is granted, and a refusal leaves the activity's default
     * canceled result.
     */
    private fun requestProjectionPermission() {
        // 请求应用投影权限
        ProjectionManager.shared.requestProjectionMgrPermission(this) { isGranted ->
            if (isGranted) {
                setResult(RESULT_OK)
            }
            finish()
        }
    }

    private fun showStartDialog() {
        // The confirmation dialog is skipped when the debug property is set or the user already agreed
        val isProjectDebug = SystemProperties.getBoolean("debug.config.media.video.voip.detect", false)
        val sharedPreference = getPreferences(Context.MODE_PRIVATE)
        val isAuth = sharedPreference.getBoolean("ai_guard_projection_permission", false)
        // Either flag skips straight to the projection request, and the stored flag is set only by
        // this dialog's confirm button.
        if (isProjectDebug || isAuth) {
            requestProjectionPermission()
            return
        }

        val appName = applicationInfo.loadLabel(packageManager)

        val dialog = AlertDialog.Builder(this, Styles.alertDialogTheme).run {
            setTitle(getString(Strings.projectionDialogTitle, appName))
            setMessage(Strings.projectionDialogMessage)
            setOnCancelListener {
                finish()
            }
            setCancelable(true)
            setIcon(Drawables.projectionIcon)
            // Converts 32 dp to pixels for the current display, so at density 3.0 the icon is 96
            // px square.
            val size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 32F,
                this.context.resources.displayMetrics
            ).toInt()
            setIconSize(size, size)
            setNegativeButton(Strings.projectionDialogCancel) { _, _ -> finish() }
            setPositiveButton(Strings.projectionDialogConfirm) { _, _ ->
                sharedPreference.edit {
                    putBoolean("ai_guard_projection_permission", true)
                }
                requestProjectionPermission()
            }
            show()
        }
        // Gravity is changed in a task posted to the message view rather than inline, so it runs
        // after show() has returned.
        dialog.messageView.post {
            dialog.messageView.gravity = Gravity.CENTER
        }
    }

    private fun showPermissionDeniedDialog() {
        AlertDialog.Builder(this, Styles.alertDialogTheme).run {
            setTitle(Strings.permissionDeniedTitle)
            setMessage(Strings.permissionDeniedMessage)
            setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            // Retrying launches the same permission list as the rationale dialog, and its result
            // comes back through permissionLauncher.
            setPositiveButton(Strings.grantPermission) { _, _ ->
                permissionLauncher.launch(Const.REQUIRED_PERMISSION_LIST)
            }
            setOnCancelListener { finish() }
            show()
        }
    }

    private fun showPrivacyAgreement() {
        val builder = AlertDialog.Builder(this, Styles.alertDialogTheme).run {
            setTitle(Strings.privacyAgreementTitle)
        }

        // The locale parts fill the path suffix, so language "en" and country "US" give "en_US",
        // and the same string fills both format arguments below.
        val url = "https://privacy.example/AIalert/${Locale.getDefault().language}_${Locale.getDefault().country}"

        val msg: Spanned = HtmlCompat.fromHtml(
            getString(
                if ((intent.getIntExtra("capabilities", 1) and 2) == 0) {
                    Strings.privacyAgreementMessage
                } else {
                    Strings.privacyAgreementMessageExtended
                },
                url,
                url
            ),
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )

        builder.setOnCancelListener { finish() }
            .setMessage(msg)
            .setPositiveButton(Strings.agree) { _, _ ->
                if (!hasRecordAudioPermission()) {
                    showPermissionDeniedDialog()
                } else {
                    showStartDialog()
                }
                Settings.Secure.putInt(
                    contentResolver,
                    "com.miui.guardprovider.AI_GUARD_PRIVACY_AGREEMENT",
                    1
                )
                val sharedPreference = getPreferences(MODE_PRIVATE)
                sharedPreference.edit {
                    putBoolean("ai_guard_first_open_guiding", false)
                }
            }.setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            .show().messageView?.movementMethod = d_2.getInstance()
    }

    private fun showRecordAudioRationale() {
        AlertDialog.Builder(this, Styles.alertDialogTheme).run {
            setTitle(Strings.recordAudioRationaleTitle)
            setMessage(Strings.recordAudioRationaleMessage)
            setOnCancelListener { finish() }
            setPositiveButton(Strings.grantPermission) { _, _ ->
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR_PRIVATE")
                        .putExtra("extra_pkgname", packageName)
                        .setPackage("com.miui.securitycenter")
                    startActivity(intent)
                    finish()
                    return@setPositiveButton
                }
                permissionLauncher.launch(Const.REQUIRED_PERMISSION_LIST)
            }
            setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            show()
        }
    }

    private fun hasRecordAudioPermission(): Boolean {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fullscreen is cleared and the window may extend into a display cutout on short edges,
        // all before any dialog is shown.
        this.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        this.window.attributes = this.window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        val sharedPreference = this.getPreferences(Context.MODE_PRIVATE)
        val isFirstInit = sharedPreference.getBoolean("ai_guard_first_open_guiding", true)
        val isAgreed = Settings.Secure.getInt(
            contentResolver,
            "com.miui.guardprovider.AI_GUARD_PRIVACY_AGREEMENT", 0) != 0
        // A missing agreement is checked before a missing permission, so a first launch sees the
        // agreement even when audio is already granted.
        if (isFirstInit || !isAgreed) {
            showPrivacyAgreement()
        } else if (!hasRecordAudioPermission()) {
            showRecordAudioRationale()
        } else {
            showStartDialog()
        }
    }

}
