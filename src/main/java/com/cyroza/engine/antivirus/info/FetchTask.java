/*
 * Fetches one malware type's descriptions from the remote base URL in the background and, when it
 * gets any, saves them to the local description database. It does nothing without a network
 * connection, and an empty result leaves the database untouched.
 */
package com.cyroza.engine.antivirus.info;

import android.content.Context;

import com.cyroza.engine.antivirus.VirusDescriptionDb;
import com.cyroza.engine.common.net.NetworkUtils;

import java.util.Map;

final class FetchTask implements Runnable {
	final DescriptionLookup lookup;
	String malwareType;
	Context context;

	public FetchTask(DescriptionLookup lookup, String malwareType,
			Context context) {
		this.lookup = lookup;
		this.malwareType = malwareType;
		this.context = context;
	}

	@Override
	public final void run() {
		Context ctx = context;
		String keyword = malwareType;
		Map map = null;
		if (NetworkUtils.isNetworkAvailable(ctx)) {
			KeywordLookup kl = new KeywordLookup(lookup);
			map = kl.fetchRemoteMap(keyword);
		}
		if (map != null && !map.isEmpty()) {
			VirusDescriptionDb db = VirusDescriptionDb.getInstance(ctx);
			db.saveDescriptions(map, keyword);
			db.close();
		}
	}
}
