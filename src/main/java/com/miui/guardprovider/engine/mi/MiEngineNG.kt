/*
 * Adapts a shared AppScanner to the ScanEngine contract. scan hands the paths to the scanner with
 * callbacks that turn each result into ScanResult arrays for the listener, send analytics events
 * and upload app info for black-gray apps, and a final callback records the scan count and elapsed
 * time. Before scan and update, the engine's enabled state is pushed to the scanner, and update
 * maps the scanner's result codes onto the listener's codes. Building results for installed risky
 * apps also writes them to a content provider.
 */
package com.miui.guardprovider.engine.mi

import analytics.EventTracker

import antifraud.FraudAppChecker

import apps.BlackGrayApp
import apps.InstallBlockedApp
import apps.RiskyApp
import apps.ThreatApp

import android.net.Uri
import android.util.Log

import androidx.core.content.contentValuesOf

import cloud.CloudScanPolicy

import com.miui.guardprovider.sdk.android.pojo.AndroidApp

import device.DeviceInfo

import java.nio.file.Paths
import java.util.function.ObjIntConsumer

import kotlin.time.TimeSource

import miui.os.Build

import preload.EnginePreloader

import result.ScanResult

import scanengine.EngineDescriptor
import scanengine.ScanEngine

import scanner.AppScanner

import upload.AppUploadInfo

import uploader.AppInfoUploader

/**
 * Mi engine.
 *
 */
internal class MiEngineNG(engineDesc: EngineDescriptor) : ScanEngine(engineDesc) {

    /**
     * One scanner is obtained at construction with the device UUID, and release and cancelScan are
     * forwarded to it.
     */
    private val engine = AppScanner.getInstance(getContext(), DeviceInfo.getUUID())

    /**
     * Starts from a single result of type 1 tagged safe. Risky and threat results are built by
     * passing this base to ScanResult's constructor and then overwriting fields. The branch order
     * matters: an app that is both RiskyApp and ThreatApp takes the RiskyApp branch.
     */
    private fun AndroidApp.toScanResults(): Array<ScanResult> {
        val baseResult = ScanResult().apply {
            packageName = this@toScanResults.packageName
            path = this@toScanResults.path.toAbsolutePath().toString()
            engineName = "MiEngineNG"
            versionCode = this@toScanResults.versionCode
            this.versionName = this@toScanResults.versionName
            type = 1
            abstractMessage = "MiEngineNG:safe;"
        }
        val results = arrayOf(baseResult)

        // Set to 1 only for InstallBlockedApp, and it is applied to every risky or threat result
        // but not to the base or fraud result.
        var permitInstallation = 0
        if (this is InstallBlockedApp) {
            permitInstallation = 1
        }

        return when (this) {
            is RiskyApp -> {
                // Only installed apps are inserted, using the first risk type, and an insert
                // failure is logged without stopping result building.
                if (this.installed) {
                    Log.i(TAG, "Try to insert into risk app blocking list.")
                    val values = contentValuesOf(
                        "packageName" to this.packageName,
                        "riskType" to this.riskTypes[0].riskType
                    )
                    try {
                        getContext().contentResolver.insert(
                            Uri.parse("content://com.miui.riskyapp.riskyappprovider/risk_app_app_name"),
                            values
                        )
                    } catch (exception: Exception) {
                        Log.e(TAG, "insert: ", exception)
                    }
                }
                // Gives one result per risk type, so two risk types give an array of two type 6
                // results, each with its own description.
                this.riskTypes.map { riskInfo ->
                    ScanResult(baseResult).apply {
                        type = 6
                        virusName = "Risky:a/rouge"
                        virusDescription = riskInfo.unifiedText
                        abstractMessage = "MiEngineNG:danger;"
                        this.permitInstallation = permitInstallation
                    }
                }.toTypedArray()
            }

            is ThreatApp -> {
                this.threatInfo.map { threatInfo ->
                    ScanResult(baseResult).apply {
                        // An exact match on "Malware" gives type 2, and any other level, including
                        // a different letter case, gives 3.
                        if (threatInfo.threatLevel == "Malware") {
                            type = 2
                        } else {
                            type = 3
                        }
                        virusDescription = threatInfo.getThreatDesc(getContext())
                        virusName = threatInfo.threatName
                        abstractMessage = "MiEngineNG:danger;"
                        this.permitInstallation = permitInstallation
                    }
                }.toTypedArray()
            }

            else -> {
                // Apps outside both classes are checked against fraud data by package name and
                // signature MD5. A match rewrites the base in place to type 6, and otherwise the
                // safe base is returned unchanged.
                val md5 = this.signaturesMd5
                if (FraudAppChecker.match(this.packageName, md5) != null) {
                    baseResult.type = 6
                    baseResult.virusDescription = ""
                    baseResult.abstractMessage = "AntiDefraud:danger;"
                    arrayOf(baseResult)
                } else {
                    results
                }
            }
        }
    }

    private fun AndroidApp.reportScanResult() {
        // Only threat or black-gray apps are reported, and any other app returns without an event.
        if ((this !is ThreatApp) && (this !is BlackGrayApp)) return
        val threatInfo: String?
        val event: String
        // The event name depends on which of the two types apply. Threat names are comma-joined,
        // as in "A,B", and stay null for black-gray-only apps.
        if ((this is ThreatApp) && (this is BlackGrayApp)) {
            event = "blackgrays_threats"
            threatInfo = this.threatInfo.joinToString(",") {
                it.threatName
            }
        } else if (this is ThreatApp) {
            event = "threats"
            threatInfo = this.threatInfo.joinToString(",") {
                it.threatName
            }
        } else {
            event = "blackgrays"
            threatInfo = null
        }

        EventTracker.track(event,
            "packageName" to this.packageName,
            "versionCode" to this.versionCode,
            "versionName" to this.versionName,
            "mfSha256" to this.mfSha256,
            "signaturesMd5" to this.signaturesMd5,
            "signaturesSha256" to this.signaturesSha256,
            "installer" to this.installer,
            "threatName" to threatInfo,
        )

        // Install-blocked apps get a second event, which adds the device UUID and the engine name.
        if (this is InstallBlockedApp) {
            EventTracker.track("banned_installation",
                "threatName" to threatInfo,
                "userId" to DeviceInfo.getUUID(),
                "packageName" to this.packageName,
                "versionCode" to this.versionCode,
                "versionName" to this.versionName,
                "mfSha256" to this.mfSha256,
                "signaturesMd5" to this.signaturesMd5,
                "signaturesSha256" to this.signaturesSha256,
                "installer" to this.installer,
                "engine" to "MiEngineNG",
            )
        }
    }

    fun setEngineEnabled(enable: Boolean) {
        engine.setEnabled(enable)
    }

    override fun release() {
        engine.release()
    }

    /**
     * Reports 0 at once without setup work, because the scanner was already obtained in the field
     * initializer.
     */
    override fun initialize(listener: ScanEngine.InitListener?) {
        listener?.onInitResult(0)
    }

    override fun isCloudEngine(): Boolean {
        return false
    }

    override fun isUpdatable(): Boolean {
        return true
    }

    override fun pause() {}

    override fun scan(
        paths: MutableList<String>,
        listener: ScanEngine.ScanListener?,
        useCloudScan: Boolean,
        extras: String?
    ) {
        // The enabled state is read again on each scan, so a change takes effect at the next scan.
        setEngineEnabled(isEnabled())
        Log.i(TAG, "scan: count ${paths.size}")
        // A monotonic mark keeps the scan_time in the final event unaffected by wall-clock
        // changes.
        val startTime = TimeSource.Monotonic.markNow()
        val isDebug = Build.IS_DEVELOPMENT_VERSION
        // progress is zero-based and is sent as progress + 1 out of paths.size; for example, 0
        // with 3 paths reports 1/3. This callback reports the file as safe, or as unknown (4)
        // when its scan threw.
        engine.scan(
            paths.map { path ->
                Paths.get(path)
            },
            { progress, file, exception ->
                exception?.let { Log.e(TAG, "scan: $file", it) }
                listener?.onScanProgress(
                    0,
                    progress + 1,
                    paths.size,
                    arrayOf(
                        (ScanResult().apply {
                            this.path = file.toAbsolutePath().toString()
                            if (exception == null) {
                                abstractMessage = "MiEngineNG:safe;"
                            } else {
                                type = 4
                            }
                        })
                    )
                )
            },
            {
                listener?.onScanStart()
            },
            ObjIntConsumer<AndroidApp> { file, progress ->
                listener?.onScanProgress(
                    0,
                    progress + 1,
                    paths.size,
                    file.toScanResults()
                )
                if (file is BlackGrayApp) {
                    uploadAppInfo(file)
                }
                file.reportScanResult()
            },
            {
                EventTracker.track("MiEngineNG_Scan",
                    Pair("scan_count", paths.size),
                    Pair("scan_time", startTime.elapsedNow().inWholeMilliseconds),
                )
                Log.i(TAG, "Scan completely.")
            },
            isCloud = CloudScanPolicy.resolve(useCloudScan, isDebug)
        )
    }

    override fun cancelScan() {
        engine.cancel()
    }

    override fun update(listener: ScanEngine.UpdateListener?) {
        val isEnable = isEnabled()
        setEngineEnabled(isEnable)
        // Scanner code 0 maps to 0, 1 to 3 and -1 to 2, and any other code sends nothing to the
        // listener.
        engine.update { updateResult ->
            when (updateResult) {
                0 -> listener?.onUpdateResult(0, updateResult)
                1 -> listener?.onUpdateResult(3, updateResult)
                -1 -> {
                    listener?.onUpdateResult(2, updateResult)
                    Log.e(TAG, "update: ")
                }
            }
        }
        // Preloading uses the enabled state read at the start of update and runs after
        // engine.update returns, whatever code the callback receives.
        if (isEnable) {
            EnginePreloader.preload(getContext())
        }
    }

    private fun uploadAppInfo(file: AndroidApp) {
        // The package name goes into miJrKey and the signature MD5 into sign, and nothing from the
        // threat data is sent.
        val info = AppUploadInfo().apply {
            miJrKey = file.packageName
            replaceUpload = 5
            sign = file.signaturesMd5
            versionCode = file.versionCode
        }
        AppInfoUploader.getInstance(getContext()).upload(info)
    }

    companion object {
        private val TAG = "MiEngineNG"
    }
}
