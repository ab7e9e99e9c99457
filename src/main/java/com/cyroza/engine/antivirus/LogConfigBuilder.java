/*
 * Collects log-reporting settings and copies them into a ModuleInfo. create derives the log
 * directory, channel and report URL from the Context, and fills in fixed profile and exception
 * names, a size of 100 and a LogSizeLimiter upload filter. setHandlerClass may then be chained
 * before build. Fields that neither sets, label and reportClass, stay null in the result.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.common.util.AppConfig;
import com.cyroza.engine.log.LogUploadFilter;

import java.io.File;

public final class LogConfigBuilder {
	private String channel;
	private String logDir;
	private String profileName;
	private int maxSize;
	private Class handlerClass;
	private String label;
	private String urlWithParams;
	private String exceptionName;
	private Class reportClass;
	private LogUploadFilter limiter;

	/**
	 * Copies every field onto a fresh ModuleInfo, so each call returns a separate object;
	 * handlerClass and reportClass become the version and extra provider classes.
	 */
	public final ModuleInfo build() {
		ModuleInfo info = new ModuleInfo();
		info.exceptionName = exceptionName;
		info.name = profileName;
		info.path = logDir;
		info.maxSize = maxSize;
		info.info = limiter;
		info.label = label;
		info.reportUrl = urlWithParams;
		info.channel = channel;
		info.versionProviderClass = handlerClass;
		info.extraProviderClass = reportClass;
		return info;
	}

	public static LogConfigBuilder create(Context context) {
		String log_dir = context.getDir("avl", Context.MODE_PRIVATE)
				.getAbsolutePath() + File.separator + "native_log";
		String channel = AppConfig.getChannel(context);
		String report_url = AppConfig.getLogReportUrl(context);
		// Stays null when no report URL is configured, so the built ModuleInfo then has no report
		// URL.
		String url_params = null;
		if (!TextUtils.isEmpty(report_url)) {
			String package_name = context.getPackageName();
			// Appends the channel and package as query parameters, with an empty value in place of
			// null: report URL R, channel c and package p give R?channel=c&pkg=p.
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
		LogConfigBuilder builder = new LogConfigBuilder();
		builder.profileName = "PROFILE_AVL_LOG";
		builder.exceptionName = "EXCEPTION_AVL_LOG";
		builder.logDir = log_dir;
		builder.maxSize = 100;
		builder.limiter = new LogSizeLimiter();
		builder.urlWithParams = url_params;
		builder.channel = channel;
		return builder;
	}

	public final LogConfigBuilder setHandlerClass(Class handlerClass) {
		this.handlerClass = handlerClass;
		return this;
	}
}
