/*
 * Wraps an AiCore connection in calls for speech recognition, text translation, TTS, CTA checks
 * and model downloads, and acts as the core's CoreCallback. Most calls go through doTask. It runs
 * a call at once when the core has reported itself available, and otherwise queues it and calls
 * start(). onAvailableChanged(true) then runs the queue. postData and stopRecognize skip this path
 * and call the core directly. The lock on this instance guards the task queue, which doTask,
 * doCacheTask and destroy all share.
 */
package com.xiaomi.ai.vision.sdk

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.xiaomi.ai.vision.sdk.callback.CoreCallback
import com.xiaomi.ai.vision.sdk.callback.CtaCallback
import com.xiaomi.ai.vision.sdk.callback.DownloadModelCallback
import com.xiaomi.ai.vision.sdk.callback.ErrorCallback
import com.xiaomi.ai.vision.sdk.callback.SpeechRecognizeCallback
import com.xiaomi.ai.vision.sdk.callback.TextTranslateCallback
import com.xiaomi.ai.vision.sdk.callback.TtsCallback
import com.xiaomi.ai.vision.sdk.utils.AiCapabilityUtils
import com.xiaomi.ai.vision.sdk.utils.UiThreadProxy

class AiCapability(context: Context, onEvent: ((Int, String) -> Unit)? = null, onError: ((Int, String) -> Unit)? = null): CoreCallback {
    /**
     * The core gets this instance as its callback, so its availability, interrupt, error and event
     * notices arrive in the overrides below.
     */
    private val core = AiCore(context, this)

    /**
     * A null listener stays null, so the invoke calls below do nothing. A non-null one is wrapped
     * once here and reused for every event.
     */
    private val eventCallback: ((Int, String) -> Unit)? = if(onEvent == null) null else getUiThreadCallback(onEvent)
    private val errorCallback: ((Int, String) -> Unit)? = if(onError == null) null else getUiThreadCallback(onError)

    /**
     * Written only by onAvailableChanged. While it is true, doTask runs work directly instead of
     * queueing it.
     */
    @Volatile
    private var mAvailable = false
    /**
     * Holds tasks in call order. doCacheTask runs and empties it, and destroy empties it without
     * running anything.
     */
    private val mCacheTaskList = mutableListOf<Runnable>()

    companion object {
        const val TAG = "AiCapability"

        /**
         * 该能力是否可用。
         */
        fun isEnable(context: Context): Boolean {
            return AiCapabilityUtils.isEnable(context)
        }
    }

    /**
     * 开始该能力。
     * 该方法为异步。
     * 当使用结束，调用 destroy() 释放相应能力。
     */
    public fun start() {
        core.connect()
    }

    /**
     * 销毁该能力。
     */
    public fun destroy() {
        // The core is released before the queue is cleared, so tasks that are queued but not yet
        // run never reach the core.
        core.release("destroy")
        synchronized(this) {
            mCacheTaskList.clear()
        }
    }

    /**
     * 插入音频数据。
     */
    @Throws(RemoteException::class)
    public fun postData(pcm: ByteArray, isLastFrame: Boolean = false, dialogId: String) = core.postData(pcm, isLastFrame, dialogId)

    /**
     * onAllowed is not wrapped by getUiThreadCallback. It runs on the caller's thread when the
     * core is available, or on the thread that delivers onAvailableChanged(true) when the task was
     * queued.
     */
    public fun checkIfCtaAllowed(onAllowed: (Boolean) -> Unit) {
        doTask {
            onAllowed(core.checkIfCtaAllowed())
        }
    }

    public fun requestCtaAccredit(callback: CtaCallback) {
        doTask {
            core.requestCtaAccredit(getUiThreadCallback(callback))
        }
    }

    /**
     * 开启识别。
     * 该方法为异步，当识别到结果或错误时通过 callback 回调。
     */
    public fun startRecognize(
        scenarioType: Int = -1,
        recognizeMode: Int = 0,
        interrupt: Boolean = false,
        srcLang: String,
        destLang: String? = null,
        identifyLanguage: Boolean = false,
        vad: Boolean = false,
        recognizeCallback: SpeechRecognizeCallback,
        ttsCallback: TtsCallback? = null,
        errorCallback: ErrorCallback? = null
    ) {
        // Single-channel recognition is multichannel recognition fixed to channel 0.
        startMultichannelRecognize(
            scenarioType, recognizeMode, 0, interrupt,
            srcLang, destLang, identifyLanguage, vad,
            recognizeCallback, ttsCallback, errorCallback
        )
    }

    /**
     * 多通道识别。
     */
    public fun startMultichannelRecognize(
        scenarioType: Int = -1,
        recognizeMode: Int = 0,
        channel: Int,
        interrupt: Boolean = false,
        srcLang: String,
        destLang: String? = null,
        identifyLanguage: Boolean = false,
        vad: Boolean = false,
        recognizeCallback: SpeechRecognizeCallback,
        ttsCallback: TtsCallback? = null,
        errorCallback: ErrorCallback? = null
    ) {
        // interrupt is sent to the core as 1 or 0. Optional callbacks left null are passed as null
        // rather than wrapped.
        doTask {
            core.startRecognize(
                scenarioType, recognizeMode, if(interrupt) 1 else 0, channel,
                srcLang, destLang, identifyLanguage, vad,
                getUiThreadCallback(recognizeCallback),
                if(ttsCallback == null) null else getUiThreadCallback(ttsCallback),
                if(errorCallback == null) null else getUiThreadCallback(errorCallback)
            )
        }
    }

    /**
     * 开启离线识别。
     * 该方法为异步，当识别到结果或错误时通过 callback 回调。
     */
    public fun startOfflineRecognize(
        scenarioType: Int = -1,
        srcLang: String,
        destLang: String? = null,
        recognizeCallback: SpeechRecognizeCallback,
        errorCallback: ErrorCallback? = null
    ) = startRecognize(
        scenarioType, 1, false,
        srcLang, destLang, false, false,
        recognizeCallback, null, errorCallback
    )

    /**
     * 停止识别。
     */
    @Throws(RemoteException::class)
    public fun stopRecognize(dialogId: String) = core.stopRecognize(dialogId)

    /**
     * 开启文本翻译。
     * 该方法为异步，当识别到结果或错误时通过 callback 回调。
     */
    public fun startTextTranslate(
        text: String,
        srcLang: String,
        destLang: String,
        textTranslateCallback: TextTranslateCallback,
        errorCallback: ErrorCallback? = null
    ) {
        // The core's first argument is a fixed 0 here, and the same holds in startTts.
        doTask {
            core.startTextTranslate(
                0, text, srcLang, destLang,
                getUiThreadCallback(textTranslateCallback),
                if(errorCallback == null) null else getUiThreadCallback(errorCallback)
            )
        }
    }

    /**
     * 开启 tts播报。
     * 该方法为异步，当识别到结果或错误时通过 callback 回调。
     */
    public fun startTts(
        text: String,
        srcLang: String,
        ttsCallback: TtsCallback,
        errorCallback: ErrorCallback? = null
    ) {
        doTask {
            core.startTts(
                0, text, srcLang,
                getUiThreadCallback(ttsCallback),
                if(errorCallback == null) null else getUiThreadCallback(errorCallback)
            )
        }
    }

    // 未连接时先缓存任务并发起连接，连接可用后再执行
    private fun doTask(task: Runnable) {
        // While disconnected, every call queues its task and calls start() again, so several calls
        // before the connection comes up each request a connection. Queued tasks run later, on the
        // thread that delivers onAvailableChanged(true).
        // mAvailable is read under the lock the drain takes, so a task is either queued before
        // the drain or run at once.
        val queued = synchronized(this) {
            // MutableList.add returns true, so queued is true only when the core is unavailable
            // and the task was appended. When the core is available, && short-circuits and nothing
            // is added.
            !mAvailable && mCacheTaskList.add(task)
        }
        if(queued) {
            start()
        }else {
            task.run()
        }
    }

    private fun doCacheTask() {
        synchronized(this) {
            // Tasks run while the lock is held, so a concurrent doTask waits until the whole queue
            // has run. A task that calls doTask re-enters the same lock, sees mAvailable already
            // true and runs at once, so the list is not appended to during iteration.
            for(task in mCacheTaskList) {
                task.run()
            }
            // The queue is cleared only after the loop ends. If a task throws, every task stays in
            // the list, including those that already ran.
            mCacheTaskList.clear()
        }
    }

    // 将回调包装为在 UI 线程执行的代理
    private fun <T> getUiThreadCallback(callback: T): T {
        return UiThreadProxy(callback).proxy
    }

    override fun onAvailableChanged(available: Boolean) {
        Log.i(TAG, "onAvailableChanged: $available")
        mAvailable = available
        if(available) {
            doCacheTask()
            // Event 1001 fires after the queued tasks have run. On loss, 1002 fires, and later
            // calls are queued until the next available signal.
            eventCallback?.invoke(1001, "server connected!")
        }else {
            eventCallback?.invoke(1002, "server disconnected!")
        }
    }

    override fun onInterrupt(reason: String) {
        Log.i(TAG, "onInterrupt: $reason")
        // After release, doTask still runs calls directly until onAvailableChanged(false) clears
        // mAvailable. The listener then gets code 1000 with the raw reason.
        core.release("onInterrupt: $reason")
        eventCallback?.invoke(1000, reason)
    }

    override fun onError(code: Int, msg: String) {
        Log.i(TAG, "onError, code: $code, msg: $msg")
        // Only core-level errors reach the constructor's onError. Per-call ErrorCallback objects
        // are handed to the core on their own.
        errorCallback?.invoke(code, msg)
    }

    override fun onEvent(code: Int, msg: String) {
        // Core events are forwarded unchanged to the same listener that gets codes 1000 to 1002
        // from this class.
        eventCallback?.invoke(code, msg)
    }

    /**
     * As with checkIfCtaAllowed, the result callback is not wrapped and runs on whichever thread
     * executes the task.
     */
    private fun isSupportOfflineRecognize(onSupport: (Boolean) -> Unit) {
        doTask {
            onSupport(core.isSupportOfflineRecognize())
        }
    }

    /**
     * The model check, download and cancel calls always use the zh-CN language tag.
     */
    private fun checkModelExist(onExist: (Boolean) -> Unit) {
        doTask {
            onExist(core.checkModelExist("zh-CN"))
        }
    }

    private fun startDownloadModel(
        silentUpdate: Boolean = false,
        downloadModelCallback: DownloadModelCallback,
        errorCallback: ErrorCallback?
    ) {
        doTask {
            // The third core argument is always null here. Both callbacks are wrapped in the same
            // way as for the public calls.
            core.startDownloadModel(
                silentUpdate, "zh-CN", null,
                getUiThreadCallback(downloadModelCallback),
                if(errorCallback == null) null else getUiThreadCallback(errorCallback)
            )
        }
    }

    private fun cancelDownloadModel() {
        doTask {
            core.cancelDownloadModel("zh-CN")
        }
    }

}
