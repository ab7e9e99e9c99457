/*
 * Sets up one process-wide LogReporter for URL logs. init reads the URL engine config to get the
 * upload URL and channel, builds a query-style report URL and the LogSettings, and creates the
 * reporter only on its first call; later calls rebuild the settings but keep the existing
 * reporter. stop and setListener do nothing until init has created it.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.config.EngineConfig;
import com.cyroza.engine.log.LogReporter;
import com.cyroza.engine.log.LogReporterFactory;
import com.cyroza.engine.log.LogSettings;
import com.cyroza.engine.log.LogSettingsBuilder;
import com.cyroza.engine.log.callback.LogListener;

import java.io.File;

public final class UrlLogManager {
	private static LogReporter logger;

	public static void stop() {
		if (logger != null) {
			logger.stop();
		}
	}

	public static synchronized void init(Context context) {
		String sdk_dir = context.getDir("avl_bank", Context.MODE_PRIVATE)
				.getAbsolutePath();
		String log_dir = sdk_dir + File.separator + "url_log";
		File dir = context.getDir("avl_bank", Context.MODE_PRIVATE);
		// The config file sits under the same private directory that UrlProvider uses.
		File configFile = new File(dir, "url/conf/url.conf");
		EngineConfig url_config = new EngineConfig(
				configFile.getAbsolutePath(), "");
		url_config.load();
		String report_url = url_config.getLogUploadUrl();
		String url_params = null;
		// With no upload URL the report URL stays null; otherwise it becomes URL?channel=c&pkg=p,
		// with empty values in place of null.
		if (!TextUtils.isEmpty(report_url)) {
			String package_name = context.getPackageName();
			String channel = url_config.getLogUploadChannel();
			StringBuffer sb = new StringBuffer();
			sb.append(report_url);
			sb.append("?");
			sb.append("channel=");
			sb.append(channel != null ? channel : "");
			sb.append("&");
			sb.append("pkg=");
			sb.append(package_name != null ? package_name : "");
			url_params = sb.toString();
		}
		// Uses the same profile and exception names as LogConfigBuilder, with a new LogSizeLimiter
		// whose static daily byte total is shared with every other limiter.
		LogSettings config = new LogSettingsBuilder().setProfileName("PROFILE_AVL_LOG")
				.setExceptionName("EXCEPTION_AVL_LOG")
				.setHandlerClass(DefaultVersionProvider.class).setChannel(url_config.getLogUploadChannel())
				.setLogDir(log_dir).applyDefaults().setUploadFilter(new LogSizeLimiter())
				.setReportUrl(url_params).build();
		if (logger == null) {
			logger = LogReporterFactory.create(context, config);
		}
	}

	public static void setListener(LogListener listener) {
		if (logger != null) {
			logger.setListener(listener);
		}
	}
}
