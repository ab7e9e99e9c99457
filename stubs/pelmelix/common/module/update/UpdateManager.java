/*
 * Stand-in for the scan SDK's signature update manager (outside code that cannot be had). The
 * signatures are versioned by date (yyyyMMdd) and kept in the SDK's own preferences; with the
 * network switch on, today's version is on offer, and an update installs it. With the switch off
 * the check and the update report ERROR_NO_CONNECTION. It connects nowhere.
 */
package pelmelix.common.module.update;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pelmelix.common.PELMELIXContext;

public class UpdateManager {
    public static final int ERROR_NO_CONNECTION = -1;
    /** The version of the signatures the stand-in ships with. */
    private static final int BUILT_IN_VERSION = 20240101;
    private static final String PREFS = "pelmelix_update";
    private static final String KEY_VERSION = "signature_version";

    private volatile boolean mCanceled;

    public static int getSignatureVersion() {
        Context context = PELMELIXContext.getContext();
        return context == null ? BUILT_IN_VERSION
                : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_VERSION, BUILT_IN_VERSION);
    }

    public void check(long flags, ICheckListener listener) {
        listener.onCheckStarted();
        CheckResult result = new CheckResult();
        if (!PELMELIXContext.isAutoConnection()) {
            listener.onCheckEvent(ERROR_NO_CONNECTION);
        } else {
            int latest = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
            if (latest > getSignatureVersion()) {
                result.mUpdateInfoList.add(new UpdateInfo(latest));
            }
        }
        if (mCanceled) {
            listener.onCheckCanceled();
        } else {
            listener.onCheckFinished(result);
        }
    }

    public void update(List<UpdateInfo> infos, IUpdateListener listener) {
        listener.onUpdateStarted();
        for (int i = 0; i < infos.size(); i++) {
            UpdateInfo info = infos.get(i);
            if (mCanceled) {
                listener.onUpdateCanceled();
                return;
            }
            if (!PELMELIXContext.isAutoConnection()) {
                listener.onUpdateEvent(info, ERROR_NO_CONNECTION);
                continue;
            }
            PELMELIXContext.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_VERSION, info.version).commit();
            listener.onProgressChanged(info, 100 * (i + 1) / infos.size());
        }
        listener.onUpdateFinished();
    }

    public void cancel() {
        mCanceled = true;
    }
}
