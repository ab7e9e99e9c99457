/*
 * Uploads scan findings for one app in the background: doWork reads a uuid and a JSON AndroidApp
 * from the input data, and uploadReports turns each threat or black/gray rule hit into a
 * ResultReportData and sends them all in one upload call stamped with the current epoch
 * milliseconds. Request errors retry the work; I/O errors fail it.
 */
package com.miui.guardprovider.sdk.android.work

import util.hashFile
import api.UploadApi
import scan.BlackGrayApp
import scan.ThreatApp
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.miui.guardprovider.sdk.android.pojo.AndroidApp
import com.miui.guardprovider.sdk.android.pojo.BlackGrayInfo
import com.miui.guardprovider.sdk.android.pojo.ThreatInfo
import com.miui.guardprovider.sdk.android.pojo.networkdomain.ResultReportData
import java.io.IOException
import java.nio.file.Files
import net.RequestException

class ReportWorker(appContext: Context, params: WorkerParameters, private val uploadApi: UploadApi, private val gson: Gson) : CoroutineWorker(appContext, params) {

    companion object {
        private const val TAG = "ReportWorker"

        const val KEY_REPORT_DATA = "reportData"
        const val KEY_UUID = "uuid"
    }

    override suspend fun doWork(): Result {
        try {
            // Both input keys must be set when this work is enqueued; the uuid is copied into
            // every report.
            val uuid = inputData.getString(KEY_UUID) as String
            val result = gson.fromJson(inputData.getString(KEY_REPORT_DATA), AndroidApp::class.java)!!
            uploadReports(uuid, result)
            return Result.success()
        } catch (e: IOException) {
            Log.e(TAG, "Result upload failed", e)
            return Result.failure()
        } catch (e: RequestException) {
            Log.e(TAG, "Result upload failed", e)
            return Result.retry()
        }
    }

    private suspend fun uploadReports(uuid: String, app: AndroidApp) {
        // 60 * 1024 * 1024 = 62,914,560 bytes; at or above that size, the MD5 and SHA-256 fields
        // are sent as empty strings instead of hashing the file.
        val fileTooBig = Files.size(app.path) >= 60 * 1024 * 1024 // 60MB

        // One report per info entry, and the file is hashed again for each entry; an app of any
        // other type returns without uploading, and doWork still reports success.
        val reports = when (app) {
            is ThreatApp -> app.threatInfo.map { info ->
                ResultReportData(info.threatLevel, info.threatName, requireNotNull(info.codeFeature), info.version, app.packageName, app.appName.toString(), app.versionCode, app.signaturesMd5, app.signaturesSha256, app.mfSha256 ?: "", if (fileTooBig) "" else hashFile(app.path, "MD5"), if (fileTooBig) "" else hashFile(app.path, "SHA-256"), Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, Build.DEVICE, uuid, info.hitFiles)
            }

            is BlackGrayApp -> app.blackGrayInfo.map { info ->
                // 黑灰规则上报时 threatLevel 固定为 BlackGrays，threatName 为空字符串
                ResultReportData("BlackGrays", "", requireNotNull(info.ruleName), info.version, app.packageName, app.appName.toString(), app.versionCode, app.signaturesMd5, app.signaturesSha256, app.mfSha256 ?: "", if (fileTooBig) "" else hashFile(app.path, "MD5"), if (fileTooBig) "" else hashFile(app.path, "SHA-256"), Build.VERSION.INCREMENTAL, Build.VERSION.SDK_INT, Build.DEVICE, uuid, info.hitFiles)
            }

            else -> return
        }
        uploadApi.upload(System.currentTimeMillis(), reports)
    }
}
