/*
 * Binds to the vision assistant app's service by intent action and package, retries a failed bind
 * with growing delays, and once connected registers one Binder callback stub and reports
 * availability through the optional CoreCallback. Each start method asks the service for a
 * dialogId and then stores the caller's callbacks under that id, so results that arrive later on
 * binder threads can be routed back to them. Optional numbered features go through doFunc, which
 * checks isFuncEnabled first and converts the string reply to the requested type. Errors go to the
 * request's ErrorCallback when one was given, otherwise to the CoreCallback. release stops pending
 * retries, releases and unregisters on the service, unbinds, and then clears the recognize, TTS,
 * text translate and error maps.
 */
package com.xiaomi.ai.vision.sdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.RemoteException
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.xiaomi.ai.vision.sdk.callback.CoreCallback
import com.xiaomi.ai.vision.sdk.callback.CtaCallback
import com.xiaomi.ai.vision.sdk.callback.DownloadModelCallback
import com.xiaomi.ai.vision.sdk.callback.ErrorCallback
import com.xiaomi.ai.vision.sdk.callback.SpeechRecognizeCallback
import com.xiaomi.ai.vision.sdk.callback.TextTranslateCallback
import com.xiaomi.ai.vision.sdk.callback.TtsCallback
import com.xiaomi.ai.vision.sdk.model.RecognizeResult
import com.xiaomi.ai.vision.sdk.model.TranslateResult
import com.xiaomi.ai.vision.sdk.model.WordTimestamp
import com.xiaomi.ai.vision.sdk.utils.FuncUtils
import com.xiaomi.ai.vision.sdk.utils.JsonBuilder
import com.xiaomi.ai.vision.sdk.utils.ModelUtils
import com.xiaomi.aiasst.vision.sdk.AiTranslateResult
import com.xiaomi.aiasst.vision.sdk.IAiVisionCallback
import com.xiaomi.aiasst.vision.sdk.IAiVisionService

import java.util.concurrent.ConcurrentHashMap

/**
 * Bridges one client to the vision service over a bound Binder. Per-request callbacks are keyed by
 * the dialogId the service returns; download callbacks are keyed by the model key instead. The
 * callback maps are concurrent, since binder threads deliver results and remove entries while the
 * app thread starts requests or releases.
 */
class AiCore(
    private val context: Context,
    val coreCallback: CoreCallback? = null
) {
    companion object {
        const val TAG = "AiCore"

        const val PKG_AI_ASST_VISION = "com.xiaomi.aiasst.vision"
        /**
         * The intent carries an explicit package (set in connect), so this action is resolved only
         * inside PKG_AI_ASST_VISION.
         */
        const val ACTION_TRANSLATE_SDK_SERVICE = "com.xiaomi.aiasst.vision.ACTION_TRANSLATE_SDK_SERVICE"

        /**
         * Attempts are numbered from 1. A failed bind at or above this count reports error 1000
         * instead of scheduling another try, so a default connect() makes three bind attempts in
         * total.
         */
        const val MAX_CONNECT_RETRY_COUNT = 3
    }

    /**
     * Used only to schedule bind retries. release removes all of its pending posts so that a
     * queued retry cannot rebind afterwards.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Parses the word timestamp JSON string carried in recognize results.
     */
    private val gson = Gson()

    /**
     * Set in onServiceConnected and nulled on disconnect or release. Every call goes through ?.,
     * so while disconnected calls do nothing: checkIfCtaAllowed and postData return false, and
     * start methods get a null dialogId and report error 2002.
     */
    private var service: IAiVisionService? = null

    /**
     * Set once bindService succeeds, so disconnect unbinds even before onServiceConnected or
     * after the service died.
     */
    private var bound = false

    private val mRecognizeCallbackMap = ConcurrentHashMap<String, SpeechRecognizeCallback>()
    private val mTtsCallbackMap = ConcurrentHashMap<String, TtsCallback>()
    private val mTextTranslateCallbackMap = ConcurrentHashMap<String, TextTranslateCallback>()
    /**
     * Holds a list per model key, so several downloads of the same language pair each keep their
     * own callback.
     */
    private val mDownloadModelCallbackMap = ConcurrentHashMap<String, MutableList<DownloadModelCallback>>()
    /**
     * Keys here are dialogIds and also model keys, because startDownloadModel registers its error
     * callback under the model key.
     */
    private val mErrorCallbackMap = ConcurrentHashMap<String, ErrorCallback>()

    /**
     * The only stub registered with the service. Its methods run on binder threads, so every
     * client callback below is invoked on those threads, not on the main thread.
     */
    private val sdkCallback: IAiVisionCallback.Stub = object : IAiVisionCallback.Stub() {
        override fun onCtaResult(result: Boolean) {
            Log.i(TAG, "onCTAResult, result: $result")
            mCtaCallback?.onResult(result)
            // The CTA callback is one-shot: it is dropped after a result, whereas onShowCtaDialog
            // leaves it in place.
            mCtaCallback = null
        }

        override fun onShowCtaDialog() {
            Log.i(TAG, "onShowCtaDialog")
            mCtaCallback?.onShow()
        }

        override fun onError(dialogId: String, code: Int, msg: String) {
            Log.i(TAG, "onError, dialogId: $dialogId, code: $code, msg: $msg")
            // Falls back to the core callback when no error callback is registered
            this@AiCore.onError(getCallback<ErrorCallback>(dialogId), code, msg)
        }

        override fun onInterrupt(reason: String) {
            Log.i(TAG, "onInterrupt, reason: $reason")
            coreCallback?.onInterrupt(reason)
        }

        override fun onEvent(dialogId: String, code: Int, msg: String) {
            Log.i(TAG, "onEvent, dialogId: $dialogId, code: $code, msg: $msg")
            // The dialogId is only logged; events go to the shared core callback, not to a
            // per-request one.
            coreCallback?.onEvent(code, msg)
        }

        override fun onRecognizeStart(dialogId: String) {

        }

        // One result may reach both a recognize callback and a text translate callback under the
        // same dialogId. The recognize entry stays for further partial and final results, while
        // the text translate entry is removed after its first result.
        override fun onRecognizeResult(aiTranslateResult: AiTranslateResult) {
            Log.i(TAG, "onRecognizeResult, $aiTranslateResult")
            val dialogId = aiTranslateResult.dialogId
            // A result without a dialogId cannot be routed, so it is dropped.
            if (dialogId.isNullOrEmpty()) {
                return
            }
            if (mRecognizeCallbackMap.containsKey(dialogId)) {
                // Null text and language fields become empty strings so RecognizeResult receives
                // non-null values. If release clears the map between containsKey and the lookup,
                // the ?. call simply does nothing.
                mRecognizeCallbackMap[dialogId]?.onRecognizeResult(dialogId, RecognizeResult(
                    aiTranslateResult.type,
                    aiTranslateResult.srcText ?: "",
                    aiTranslateResult.destText ?: "",
                    aiTranslateResult.srcLang ?: "",
                    aiTranslateResult.destLang ?: "",
                    aiTranslateResult.channel,
                    aiTranslateResult.wordTimestamps.let {
                        // A null or empty JSON string skips Gson and yields an empty list; for
                        // example "" gives emptyList().
                        if (it.isNullOrEmpty()) {
                            emptyList()
                        } else {
                            gson.fromJson<List<WordTimestamp>>(
                                it,
                                object : TypeToken<List<WordTimestamp>>() {}.type
                            )
                        }
                    },
                    aiTranslateResult.timestamp,
                    aiTranslateResult.isFinal))
            }
            if (mTextTranslateCallbackMap.containsKey(dialogId)) {
                mTextTranslateCallbackMap[dialogId]?.onResult(TranslateResult(
                    aiTranslateResult.dialogId,
                    aiTranslateResult.srcLang ?: "",
                    aiTranslateResult.destLang ?: "",
                    aiTranslateResult.srcText ?: "",
                    aiTranslateResult.destText ?: ""
                ))
                mTextTranslateCallbackMap.remove(dialogId)
            }
        }

        override fun onRecognizeStop(dialogId: String) {
            Log.i(TAG, "onRecognizeStop: $dialogId")
            // Uses getCallback, so an empty or unknown dialogId is dropped without any error
            // report.
            getCallback<SpeechRecognizeCallback>(dialogId)?.onRecognizeStop(dialogId)
        }

        override fun onTextTranslateResult(aiTranslateResult: AiTranslateResult) {
            Log.i(TAG, "onTextTranslateResult, result: $aiTranslateResult")
            val key = aiTranslateResult.dialogId
            if (key.isNullOrEmpty()) {
                return
            }
            // Delivered once: the entry is removed right after, so a repeated result for the same
            // dialogId finds no callback.
            getCallback<TextTranslateCallback>(key)?.onResult(TranslateResult(
                aiTranslateResult.dialogId,
                aiTranslateResult.srcLang ?: "",
                aiTranslateResult.destLang ?: "",
                aiTranslateResult.srcText ?: "",
                aiTranslateResult.destText ?: ""
            ))
            mTextTranslateCallbackMap.remove(key)
        }

        // TTS events reach any dialogId that holds a TtsCallback. That covers startTts as well as
        // recognitions started with a non-null ttsCallback.
        override fun onTtsStart(sampleRate: Int, dialogId: String) {
            Log.i(TAG, "onTtsStart, sampleRate: $sampleRate, dialogId: $dialogId")
            getCallback<TtsCallback>(dialogId)?.onPlayStart(dialogId, sampleRate)
        }

        override fun onTtsSpeak(text: String, lang: String, dialogId: String) {
            Log.i(TAG, "onTtsSpeak, text: $text, lang: $lang, dialogId: $dialogId")
            getCallback<TtsCallback>(dialogId)?.onSpeak(dialogId, text, lang)
        }

        override fun onTtsData(data: ByteArray, dialogId: String) {
            Log.i(TAG, "onTtsData, dialogId: $dialogId")
            getCallback<TtsCallback>(dialogId)?.onReceiveData(dialogId, data)
        }

        override fun onTtsFinish(dialogId: String) {
            Log.i(TAG, "onTtsFinish, dialogId: $dialogId")
            getCallback<TtsCallback>(dialogId)?.onPlayFinish(dialogId)
        }
    }

    /**
     * Only logs. Clearing service and reporting unavailability happen in onServiceDisconnected,
     * which Android calls when the hosting process dies.
     */
    private val deathRecipient = IBinder.DeathRecipient {
        Log.w(TAG, "server died")
    }

    /**
     * Does nothing for a null service. Exceptions, such as linkToDeath on a binder that has
     * already died, are logged and swallowed.
     */
    fun monitorServerState(service: IInterface?, monitor: Boolean) {
        try {
            service?.asBinder()?.apply {
                if (monitor) {
                    linkToDeath(deathRecipient, 0)
                } else {
                    unlinkToDeath(deathRecipient, 0)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "monitorServerState, e: $e")
        }
    }

    private val serviceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = IAiVisionService.Stub.asInterface(binder)
            // getProtocolVersion is a remote call made here only for the log line.
            Log.d(TAG, "onServiceConnected, name: $name, protocol version: ${service?.getProtocolVersion()}")
            // Order: link for death, attach with the package name, register the callback stub, and
            // report availability last, so the client hears true only after those steps have been
            // attempted.
            monitorServerState(service, true)
            attachToServer()
            service?.registerCallback(sdkCallback)
            coreCallback?.onAvailableChanged(true)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(TAG, "onServiceDisconnected, name: $name")
            // Unlinks while the reference still exists. Afterwards every call falls through to the
            // null defaults.
            monitorServerState(service, false)
            service = null
            coreCallback?.onAvailableChanged(false)
        }
    }

    /**
     * Trace: attempt 1 fails and waits 1000 ms, attempt 2 fails and waits 2000 ms, attempt 3 fails
     * and reports error 1000. With the maximum at 3, the 3000 ms cap is reached only when connect
     * is called with a higher starting count.
     */
    fun connect(retryCount: Int = 1) {
        val success = try {
            context.bindService(Intent(ACTION_TRANSLATE_SDK_SERVICE).apply {
                `package` = PKG_AI_ASST_VISION
                putExtra("from", context.packageName)
            }, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            coreCallback?.onError(1000,
                "connect ai asst vision service exception: $e !")
            return
        }
        if (success) {
            // Set when the bind request is accepted; onServiceConnected may arrive later on the
            // main thread.
            bound = true
        } else {
            if (retryCount >= MAX_CONNECT_RETRY_COUNT) {
                coreCallback?.onError(1000,
                    "connect ai asst vision service fail！")
            } else {
                // Retry later, the delay grows with each attempt
                uiHandler.postDelayed({
                    connect(retryCount + 1)
                }, (retryCount * 1000L).coerceAtMost(3000L))
            }
        }
        Log.d(TAG, "bindService ${if (success) "success" else "fail"}!, retryCount: $retryCount")
    }

    private fun disconnect(reason: String = "") {
        Log.i(TAG, "unbindService, reason: $reason")
        // Any binding connect made is undone, connected or not; availability is reported false
        // only if it was true.
        if (bound) {
            context.unbindService(serviceConnection)
            bound = false
        }
        if (service != null) {
            service = null
            coreCallback?.onAvailableChanged(false)
        }
    }

    // Calls a numbered server function and converts its string result to T
    private inline fun <reified T> doFunc(function: Int, params: String, errorCallback: ErrorCallback? = null): T? {
        try {
            val startTime = System.currentTimeMillis()
            return if (service?.isFuncEnabled(function) == true) {
                val result: String? = service?.doFunc(function, params)
                Log.i(TAG, "doFunc: ${FuncUtils.getFuncName(function)}, params: $params, result: $result, span: ${ System.currentTimeMillis() - startTime }")
                // Compared against javaObjectType because a reified T resolves to the boxed Java
                // class, such as java.lang.Boolean.
                when (T::class.java) {
                    Boolean::class.javaObjectType -> result?.toBoolean()
                    Int::class.javaObjectType -> result?.toInt()
                    Long::class.javaObjectType -> result?.toLong()
                    Float::class.javaObjectType -> result?.toFloat()
                    Double::class.javaObjectType -> result?.toDouble()
                    else -> result
                } as T?
            } else {
                Log.i(TAG, "doFunc: ${FuncUtils.getFuncName(function)}, func disabled !")
                null
            }
        } catch (e: Exception) {
            onError(errorCallback, 2002,
                "doFunc: ${FuncUtils.getFuncName(function)} exception: $e")
            return null
        }
    }

    fun checkIfCtaAllowed(): Boolean {
        // Returns false when not connected, which callers cannot tell apart from a denial.
        val allow = service?.checkIfCtaAllowed() == true
        Log.d(TAG, "checkIfCtaAllowed: $allow")
        return allow
    }

    fun startRecognize(
        scenarioType: Int,
        recognizeMode: Int,
        startMode: Int = 0,
        channel: Int = 0,
        srcLang: String,
        destLang: String? = null,
        identifyLanguage: Boolean,
        vad: Boolean,
        recognizeCallback: SpeechRecognizeCallback,
        ttsCallback: TtsCallback?,
        errorCallback: ErrorCallback?,
    ) {
        // Only recognizeMode 0 limits channel to 0 or 1. This is thrown synchronously before any
        // service call, unlike other failures, which go to the error callback.
        if (recognizeMode == 0 && (channel < 0 || channel >= 2)) {
            throw IllegalArgumentException("channel must be 0 or 1.")
        }
        // Whether the service speaks the results is decided only by whether a TTS callback is
        // supplied.
        val useTts = ttsCallback != null
        var dialogId: String? = null
        try {
            dialogId = service?.startRecognize(scenarioType, recognizeMode, startMode, channel, srcLang, destLang,
                useTts, identifyLanguage, vad)
        } catch (e: Exception) {
            onError(errorCallback, 2002, "start recognize exception: $e")
            return
        }
        if (dialogId.isNullOrEmpty()) {
            onError(errorCallback, 2002, "start recognize fail, dialogId is empty")
            return
        }
        // Callbacks are stored under the returned id, then onRecognizeStart is called
        // synchronously on the caller's thread.
        setCallback(dialogId, recognizeCallback)
        if (useTts) {
            setCallback(dialogId, ttsCallback)
        }
        errorCallback?.let { setCallback(dialogId, it) }
        recognizeCallback.onRecognizeStart(dialogId)
    }

    /**
     * When not connected this returns false without throwing; a RemoteException from a live
     * service propagates to the caller.
     */
    @Throws(RemoteException::class)
    fun postData(pcm: ByteArray, isLastFrame: Boolean, dialogId: String) = service?.postData(pcm, isLastFrame, dialogId) ?: false

    @Throws(RemoteException::class)
    fun stopRecognize(dialogId: String) {
        service?.stopRecognize(dialogId)
    }

    fun isSupportOfflineRecognize(): Boolean {
        // Returns false when disconnected, when the function is disabled, or on error.
        return doFunc<Boolean>(1, "") ?: false
    }

    /**
     * A missing destLang is sent as an empty string, here and in the other model functions.
     */
    fun checkModelExist(srcLang: String, destLang: String? = null): Boolean {
        return doFunc<Boolean>(
            2,
            JsonBuilder().apply {
                put("srcLang", srcLang)
                put("destLang", destLang ?: "")
            }.toString()
        ) ?: false
    }

    fun cancelDownloadModel(srcLang: String, destLang: String? = null): Boolean {
        return doFunc<Boolean>(
            4,
            JsonBuilder().apply {
                put("srcLang", srcLang)
                put("destLang", destLang ?: "")
            }.toString()
        ) ?: false
    }

    fun startDownloadModel(silentUpdate: Boolean, srcLang: String, destLang: String?,
                           downloadModeCallback: DownloadModelCallback, errorCallback: ErrorCallback?) {
        val success = doFunc<Boolean>(
            3,
            JsonBuilder().apply {
                put("srcLang", srcLang)
                put("destLang", destLang ?: "")
                put("silentUpdate", silentUpdate)
            }.toString(),
            errorCallback
        )
        // null (disabled, disconnected or exception) and false both count as failure. After an
        // exception, the error callback hears twice: once from doFunc and once here.
        if (success != true) {
            onError(errorCallback, 2002,
                "startDownloadModel fail, silentUpdate: $silentUpdate, srcLang: $srcLang, destLang: $destLang")
            return
        }
        // Callbacks are stored only after the service accepts the download, under ModelUtils' key
        // for the language pair.
        val key = ModelUtils.getModelKey(srcLang, destLang)
        mDownloadModelCallbackMap.getOrPut(key) { mutableListOf() }.add(downloadModeCallback)
        errorCallback?.let { setCallback(key, it) }
    }

    fun startTextTranslate(startMode: Int = 0, text: String, srcLang: String, destLang: String,
                           textTranslateCallback: TextTranslateCallback, errorCallback: ErrorCallback?) {
        // Same pattern as startRecognize: an exception or empty dialogId goes to the error
        // callback, and callbacks are registered only for a valid id.
        var dialogId: String? = null
        try {
            dialogId = service?.startTextTranslate(startMode, text, srcLang, destLang)
        } catch (e: Exception) {
            onError(errorCallback, 2002, "start text translate exception: $e")
            return
        }
        if (dialogId.isNullOrEmpty()) {
            onError(errorCallback, 2002, "start text translate fail, dialogId is empty")
            return
        }
        setCallback(dialogId, textTranslateCallback)
        errorCallback?.let { setCallback(dialogId, it) }
    }

    /**
     * Results arrive through the onTts methods of the stub under the returned dialogId.
     */
    fun startTts(startMode: Int = 0, text: String, srcLang: String, ttsCallback: TtsCallback, errorCallback: ErrorCallback?) {
        var dialogId: String? = null
        try {
            dialogId = service?.startTts(startMode, text, srcLang)
        } catch (e: Exception) {
            onError(errorCallback, 2002, "start tts exception: $e")
            return
        }
        if (dialogId.isNullOrEmpty()) {
            onError(errorCallback, 2002, "start tts fail, dialogId is empty")
            return
        }
        setCallback(dialogId, ttsCallback)
        errorCallback?.let { setCallback(dialogId, it) }
    }

    /**
     * Sends this app's package name as the parameter of function 0 and ignores the result.
     * onServiceConnected calls it before registering the callback stub.
     */
    fun attachToServer() {
        doFunc<Boolean>(0, context.packageName)
    }

    private var mCtaCallback: CtaCallback? = null

    /**
     * When not connected the callback is stored, but nothing is requested, so it is never called.
     */
    fun requestCtaAccredit(callback: CtaCallback) {
        // Stored first, so a result the service sends at once finds it.
        mCtaCallback = callback
        service?.requestCtaAccredit()
    }

    fun release(reason: String) {
        // Cancels any queued connect retry before unbinding.
        uiHandler.removeCallbacksAndMessages(null)
        service?.release()
        // Unregisters the stub so the service stops calling back into this instance.
        service?.registerCallback(null)
        // Must run before service is cleared, because disconnect reports unavailability only while
        // service is non-null.
        disconnect(reason)
        mCtaCallback = null
        mRecognizeCallbackMap.clear()
        mTtsCallbackMap.clear()
        mTextTranslateCallbackMap.clear()
        mErrorCallbackMap.clear()
        service = null
    }

    private inline fun <reified T> setCallback(key: String, callback: T?) {
        when (T::class.java) {
            TtsCallback::class.java -> {
                if (callback != null) {
                    mTtsCallbackMap[key] = callback as? TtsCallback ?: return
                } else {
                    mTtsCallbackMap.remove(key)
                }
            }
            SpeechRecognizeCallback::class.java -> {
                if (callback != null) {
                    mRecognizeCallbackMap[key] = callback as? SpeechRecognizeCallback ?: return
                } else {
                    mRecognizeCallbackMap.remove(key)
                }
            }
            TextTranslateCallback::class.java -> {
                if (callback != null) {
                    mTextTranslateCallbackMap[key] = callback as? TextTranslateCallback ?: return
                } else {
                    mTextTranslateCallbackMap.remove(key)
                }
            }
            ErrorCallback::class.java -> {
                if (callback != null) {
                    mErrorCallbackMap[key] = callback as? ErrorCallback ?: return
                } else {
                    mErrorCallbackMap.remove(key)
                }
            }
            else -> {}
        }
    }

    /**
     * Returns null for an empty key, an unknown key or an unsupported type, so every caller's ?.
     * call becomes a no-op.
     */
    private inline fun <reified T> getCallback(key: String): T? {
        if (key.isEmpty()) {
            Log.w(TAG, "getCallback, key is empty")
            return null
        }
        return when (T::class.java) {
            TtsCallback::class.java -> mTtsCallbackMap[key] ?: return null
            SpeechRecognizeCallback::class.java -> mRecognizeCallbackMap[key] ?: return null
            TextTranslateCallback::class.java -> mTextTranslateCallbackMap[key] ?: return null
            ErrorCallback::class.java -> mErrorCallbackMap[key] ?: return null
            else -> null
        } as T
    }

    /**
     * Exactly one receiver gets the error: the request's callback if given, otherwise the core
     * callback. If neither exists, the error is dropped.
     */
    private fun onError(callback: ErrorCallback?, errorCode: Int, errorMsg: String) {
        callback?.let {
            it.onError(errorCode, errorMsg)
        } ?: kotlin.run {
            coreCallback?.onError(errorCode, errorMsg)
        }
    }
}
