/*
 * Lets log uploads go out freely over Wi-Fi but caps the bytes sent per day over mobile data.
 * canWrite records each file's length by path and checks it against today's running total;
 * recordWritten then adds that stored length and saves the total in PrefStore under a per-day key.
 * The total is static and so shared by all instances, while the cached date belongs to each
 * instance.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.cyroza.engine.common.net.NetworkUtils;
import com.cyroza.engine.common.util.PrefStore;
import com.cyroza.engine.content.EngineContext;
import com.cyroza.engine.log.LogUploadFilter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class LogSizeLimiter implements LogUploadFilter {
	/**
	 * -1 means not loaded yet and forces a read from PrefStore.
	 */
	private static long sentBytesToday = -1L;
	private final Map fileSizes = new HashMap();
	private String currentDate;

	/**
	 * Reloads the total when the calendar day has changed or nothing is loaded yet, so counting
	 * restarts under each day's own key.
	 */
	private synchronized void loadSentBytes(Context context) {
		long now_ms = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String today_date = sdf.format(new Date(now_ms));
		if (!TextUtils.equals(currentDate, today_date)
				|| sentBytesToday == -1L) {
			currentDate = today_date;
			PrefStore sp = new PrefStore(context);
			String sp_key = String.format("log_send_bytes_%s", currentDate);
			sentBytesToday = sp.getLong(sp_key);
		}
	}

	private synchronized void saveSentBytes(Context context) {
		PrefStore sp = new PrefStore(context);
		long now_ms = System.currentTimeMillis();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String today_date = sdf.format(new Date(now_ms));
		String sp_key = String.format("log_send_bytes_%s", today_date);
		sp.putLong(sp_key, sentBytesToday);

		// Removes the key for the date 24 hours back so stored totals do not pile up from day to
		// day.
		long ts = now_ms - DateUtils.DAY_IN_MILLIS;
		String yesterday_date = sdf.format(new Date(ts));
		sp.remove(String.format("log_send_bytes_%s", yesterday_date));
	}

	@Override
	public final boolean canWrite(File logFile) {
		// With neither Wi-Fi nor mobile data connected, writing is refused.
		boolean result = false;
		EngineContext context = EngineContext.getInstance();
		if (NetworkUtils.isWifiConnected(context)) {
			result = true;
		} else if (NetworkUtils.isMobileConnected(context)) {
			loadSentBytes(context);
			// The length is remembered by path for recordWritten. With 5000 bytes already sent, a
			// 3000-byte file gives 8000 < 8192 and passes, while a 3500-byte file gives 8500 and
			// is refused.
			long len = logFile.length();
			fileSizes.put(logFile.getAbsolutePath(), Long.valueOf(len));
			// on mobile data, at most 8 KB of logs are sent per day
			result = (sentBytesToday + len < 8 * 1024);
		}
		return result;
	}

	@Override
	public final void recordWritten(File logFile) {
		EngineContext context = EngineContext.getInstance();
		// Only counts on mobile data; a file whose length canWrite did not record adds 0.
		if (NetworkUtils.isMobileConnected(context)) {
			loadSentBytes(context);
			Long l_len = (Long) fileSizes.get(logFile.getAbsolutePath());
			long len = l_len == null ? 0L : l_len.longValue();
			sentBytesToday += len;
			saveSentBytes(context);
		}
	}
}
