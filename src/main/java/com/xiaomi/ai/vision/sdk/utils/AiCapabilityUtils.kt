/*
 * Decides whether the AI capability is on for this device by checking, in order, a metadata switch
 * on the vision package, a cloud value in global settings, a per-device JSON map in the same
 * metadata, and a built-in device list. The helpers return 1 for supported, 0 for not, and -1 for
 * no usable answer, which hands the decision to the next source. Reading a cloud value older than
 * a day also broadcasts a refresh request, but the old value is still used for this call.
 */
package com.xiaomi.ai.vision.sdk.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import org.json.JSONObject

internal object AiCapabilityUtils {

    private const val TAG = "AiCapabilityUtils"

    private const val PKG_AI_ASST_VISION = "com.xiaomi.aiasst.vision"
    private const val KEY_SETTINGS_AI_CAPABILITY_SUPPORT_CLOUD_CONFIG = "aiCapabilitySupportCloudConfig"
    private const val KEY_META_DATA_IS_SUPPORT_AI_CAPABILITY = "isSupportAiCapability"
    private const val KEY_META_DATA_AI_CAPABILITY_SUPPORT_DEVICES = "aiCapabilitySupportDevices"

    private const val ACTION_REFRESH_SUPPORT_CLOUD_CONFIG = "aiasst.intent.action.REFRESH_SUPPORT_CLOUD_CONFIG"

    /**
     * Lowercased once at load, and JSON keys and preset names are compared against this exact
     * string, so they only match if they are lowercase.
     */
    private val device = Build.DEVICE.lowercase()

    fun isEnable(context: Context): Boolean {
        val meta = getAiMetaData(context)
        if (!isAiCapabilitySupported(meta)) {
            Log.d(TAG, "disable, meta[${KEY_META_DATA_IS_SUPPORT_AI_CAPABILITY}] not support")
            return false
        }
        // Any cloud value other than 0 or 1, including -1 for missing or unreadable, falls through
        // to the metadata map.
        when (getCloudSupportSate(context)) {
            0 -> {
                Log.d(TAG, "disable, cloud config: $device is not support")
                return false
            }

            1 -> {
                Log.d(TAG, "enable, cloud config: $device is support")
                return true
            }

            else -> {
                // no usable cloud config, fall back to the meta data config
            }
        }
        when (getMetaSupportState(meta)) {
            // Unlike a cloud 0, this does not return here but falls to the final return false, so
            // the preset list is not consulted.
            0 -> {
                Log.d(TAG, "disable, meta config: $device is not support")
            }

            1 -> {
                Log.d(TAG, "enable, meta config: $device is support")
                return true
            }

            else -> {
                // Reached only when the map has neither this device nor "all", or is missing or
                // unparsable.
                val isDeviceSupported = isDeviceSupported()
                Log.d(TAG, "isEnable: $isDeviceSupported, $device is ${if (isDeviceSupported) "in" else "not in"} preset devices")
                return isDeviceSupported
            }
        }
        return false
    }

    private fun isAiCapabilitySupported(meta: Bundle?): Boolean {
        // A missing package, missing metadata or absent key all read as false.
        return meta?.getBoolean(KEY_META_DATA_IS_SUPPORT_AI_CAPABILITY) ?: false
    }

    private fun getAiMetaData(context: Context): Bundle? {
        return try {
            context.packageManager.getApplicationInfo(
                PKG_AI_ASST_VISION,
                PackageManager.GET_META_DATA
            ).metaData
        } catch (e: Exception) {
            Log.d(TAG, "getAiMetaData, e: $e")
            null
        }
    }

    private fun getMetaSupportState(meta: Bundle?): Int {
        val configs = meta?.getString(KEY_META_DATA_AI_CAPABILITY_SUPPORT_DEVICES)
        if (configs.isNullOrEmpty()) return -1
        try {
            JSONObject(configs).run {
                // A device entry wins over "all": with {"all":true,"ruyi":false} this returns 0 on
                // ruyi and 1 elsewhere, and a value org.json can't read as a boolean throws and
                // ends as -1.
                return if (has(device)) {
                    if (getBoolean(device)) 1 else 0
                } else {
                    if (has("all")) {
                        if (getBoolean("all")) 1 else 0
                    } else -1
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "getMetaSupportState, e: $e")
        }
        return -1
    }

    private fun refreshSupportCloudConfig(context: Context) {
        context.sendBroadcast(Intent().apply {
            action = ACTION_REFRESH_SUPPORT_CLOUD_CONFIG
            putExtra("from", context.packageName)
        })
    }

    // The setting holds "state,timestamp"; a refresh is requested when it is older than a day.
    private fun getCloudSupportSate(context: Context): Int {
        try {
            Settings.Global.getString(context.contentResolver, KEY_SETTINGS_AI_CAPABILITY_SUPPORT_CLOUD_CONFIG)
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    it.split(',').run {
                        if (size != 2) {
                            return -1
                        }
                        // Example: "1,<now minus two days>" gives an age over a day, so a refresh
                        // broadcast is sent, yet 1 is still returned; a future timestamp also
                        // triggers a refresh.
                        val age = System.currentTimeMillis() - this[1].trim().toLong()
                        if (age < 0 || age > 86_400_000L) {
                            refreshSupportCloudConfig(context)
                        }
                        // A non-numeric state or timestamp throws and is caught below, giving -1.
                        return this[0].trim().toInt()
                    }
                }
        } catch (e: Exception) {
            Log.w(TAG, "getCloudSupportSate, e: $e")
        }
        return -1
    }

    private fun isDeviceSupported(): Boolean {
        return arrayOf("ruyi", "rothko", "goku", "degas", "haotian", "dada").contains(device)
    }

}
