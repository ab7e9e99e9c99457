/*
 * Loads zh and en description pairs for malware types from three sources: a per-keyword JSON file
 * on disk, a per-threat-level common JSON file, and a remote JSON file named after the type. Local
 * files are found under AppPaths.dataDir with kw appended directly after it. The remote base URL
 * comes from the DescriptionLookup passed in, so only fetchRemoteMap needs an instance. All three
 * return maps keyed zh and en.
 */
package com.cyroza.engine.antivirus.info;

import android.text.TextUtils;

import com.cyroza.engine.antivirus.AppPaths;
import com.cyroza.engine.config.ScanResultUtils;
import com.cyroza.engine.http.client.BasicHttpExecutor;
import com.cyroza.engine.http.client.HttpExecutor;
import com.cyroza.engine.http.message.WebRequest;
import com.cyroza.engine.http.util.ResponseReader;
import com.cyroza.engine.policy.OnlinePolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeywordLookup {
	final DescriptionLookup lookup;

	public KeywordLookup(DescriptionLookup lookup) {
		this.lookup = lookup;
	}

	/**
	 * Returns null when the type or data directory is empty, the name does not match, or the file
	 * is missing or empty; when the JSON is invalid or lacks zh or en, the map comes back empty.
	 */
	public static Map loadKeywordMap(String malwareType) {
		Map map = null;
		String sdkDir = AppPaths.dataDir;
		if ((!TextUtils.isEmpty(malwareType))
				&& (!TextUtils.isEmpty(sdkDir))) {
			// The name must look like category/keyword[extra]: x/y[z] gives category x, keyword y
			// and the file <dataDir>kw/x/y.json; the bracket part must be present but is not used.
			Pattern pattern = Pattern
					.compile("^(.+?)/(.+?)\\[(.+?)\\]$");
			// Lowercased with a fixed locale so file names match whatever the device language is.
			Matcher matcher = pattern.matcher(malwareType
					.toLowerCase(Locale.US));
			String category = null;
			String keyWord = null;
			if (matcher.find()) {
				category = matcher.group(1);
				keyWord = matcher.group(2);
			}
			if ((!TextUtils.isEmpty(category))
					&& (!TextUtils.isEmpty(keyWord))) {
				StringBuffer sb = new StringBuffer();
				sb.append(sdkDir);
				sb.append("kw");
				sb.append(File.separator);
				sb.append(category);
				sb.append(File.separator);
				sb.append(keyWord);
				sb.append(".json");
				String json = KeywordLookup.readFile(sb.toString());
				if (!TextUtils.isEmpty(json)) {
					map = new HashMap();
					try {
						JSONObject jobject = new JSONObject(json);
						String zh = jobject.getString("zh");
						String en = jobject.getString("en");
						map.put("zh", zh);
						map.put("en", en);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return map;
	}

	public static Map loadCommonMap(String malwareType) {
		Map map = null;
		String sdkDir = AppPaths.dataDir;
		if ((!TextUtils.isEmpty(malwareType)) && (!TextUtils.isEmpty(sdkDir))) {
			// Level 1 selects malicious.json and level 2 selects risk.json; for any other level
			// the file name has an empty base.
			int category = ScanResultUtils.getThreatLevel(malwareType);
			String keyWord = "";
			switch (category) {
			case 1:
				keyWord = "malicious";
				break;
			case 2:
				keyWord = "risk";
			}

			StringBuffer sb = new StringBuffer();
			sb.append(sdkDir);
			sb.append("kw");
			sb.append(File.separator);
			sb.append("common");
			sb.append(File.separator);
			sb.append(keyWord);
			sb.append(".json");
			String json = readFile(sb.toString());
			if (!TextUtils.isEmpty(json)) {
				map = new HashMap();
				try {
					JSONObject jobject = new JSONObject(json);
					String zh = jobject.getString("zh");
					String en = jobject.getString("en");
					map.put("zh", zh);
					map.put("en", en);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * Joins lines with \n and drops the final line break; returns null if the file does not exist,
	 * and on a read error returns whatever was read before it.
	 */
	private static String readFile(String fileName) {
		String content = null;
		File file = new File(fileName);
		if (file.exists()) {
			StringBuffer sb = new StringBuffer();
			FileReader fileReader = null;
			BufferedReader bufferedReader = null;
			try {
				fileReader = new FileReader(file);
				bufferedReader = new BufferedReader(fileReader);
				boolean isFirstLine = true;
				String nextLine = null;
				while ((nextLine = bufferedReader.readLine()) != null) {
					if (isFirstLine) {
						isFirstLine = false;
					} else {
						sb.append("\n");
					}
					sb.append(nextLine);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fileReader != null) {
						fileReader.close();
					}
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			content = sb.toString();
		}
		return content;
	}

	/**
	 * Never returns null: when online use is disabled, the request fails or the JSON cannot be
	 * read, it returns an empty map, which FetchTask treats as nothing to save.
	 */
	public final Map fetchRemoteMap(String keyword) {
		Map map = new HashMap();
		if (OnlinePolicy.isEnabled()) {
			try {
				// The whole lowercased type is URL-encoded and appended to the base URL, so x/y[z]
				// requests x%2Fy%5Bz%5D.json.
				keyword = URLEncoder.encode(keyword.toLowerCase(Locale.US),
						"utf-8");
				StringBuffer sb = new StringBuffer(lookup.fallbackUrl);
				sb.append(keyword);
				sb.append(".json");

				String url = sb.toString();
				HttpExecutor cm = new BasicHttpExecutor();
				WebRequest request = new WebRequest(url);
				Map headers = new HashMap();
				headers.put("Accept", "text/xml,text/javascript,text/html");
				headers.put("User-Agent", "");
				request.setHeaders(headers);
				String description = ResponseReader.readBody(cm.execute(request));
				// A null body leaves the map empty.
				if (description != null) {
					JSONObject jobject = new JSONObject(description);
					String zh = jobject.getString("zh");
					String en = jobject.getString("en");
					map.put("zh", zh);
					map.put("en", en);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
}
