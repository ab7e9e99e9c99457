/*
 * Finds a localized description for a malware type name. The first call fixes the language and the
 * remote base URL. Each call then tries a keyword JSON file on disk, then the local description
 * database, and last a generic common file. When the database has nothing and online use is
 * allowed, it also queues a background FetchTask. The fetched text goes into the database, not
 * into the current return value, so it serves later calls.
 */
package com.cyroza.engine.antivirus.info;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.antivirus.VirusDescriptionDb;
import com.cyroza.engine.common.util.AppConfig;
import com.cyroza.engine.common.util.StringDecoder;
import com.cyroza.engine.policy.OnlinePolicy;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class DescriptionLookup {
	/**
	 * If set before the first call, it replaces the locale-based choice; any value other than zh
	 * is treated as en.
	 */
	public static String customLanguage = null;
	String language;
	/**
	 * KeywordLookup.fetchRemoteMap reads this through the FetchTask, so it must be set here before
	 * any task is queued.
	 */
	String fallbackUrl;
	ExecutorService executor = ExecutorHolder.executor;

	public final String getDescription(Context context, String malwareType) {
		if (language == null) {
			fallbackUrl = AppConfig.getDescriptionUrl(context);
			// An empty configured URL falls back to a built-in base URL decoded at runtime.
			if (TextUtils.isEmpty(fallbackUrl)) {
				fallbackUrl = StringDecoder
						.decode("687474703a2f2f7570646174652e61766c79756e2e7365632e6d6975aced0bfdfdb141932dd7");
			}
			if (customLanguage == null) {
				Locale locale = context.getResources().getConfiguration().locale;
				// Any locale whose language code ends in zh selects Chinese; every other locale
				// selects English.
				if (locale.getLanguage().endsWith("zh")) {
					language = "zh";
				} else {
					language = "en";
				}
			} else {
				language = customLanguage;
			}
		}
		String rt = language.equals("zh") ? "zh" : "en";
		String description = null;
		Map keywordMap = KeywordLookup.loadKeywordMap(malwareType);
		if ((keywordMap != null) && (!keywordMap.isEmpty())) {
			description = (String) keywordMap.get(rt);
		} else {
			VirusDescriptionDb db = VirusDescriptionDb.getInstance(context);
			description = db.getDescription(malwareType, rt);
			// A database value of null, empty or none counts as missing.
			if ((description == null) || (description.equals(""))
					|| (description.equals("none"))) {
				if (OnlinePolicy.isEnabled()) {
					FetchTask task = new FetchTask(this, malwareType, context);
					executor.submit(task);
				}
				Map commonMap = KeywordLookup.loadCommonMap(malwareType);
				if ((commonMap != null) && (!commonMap.isEmpty())) {
					description = (String) commonMap.get(rt);
				}
			}
			if (db != null) {
				db.close();
			}
		}
		return description;
	}
}
