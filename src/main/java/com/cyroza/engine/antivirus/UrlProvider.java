/*
 * Connects the URL detector to the DefaultEngine update flow. Package installs go to UrlDetector,
 * and its result is reduced to -1 or 1; versions come straight from UrlDetector. Config paths come
 * from url.conf, which is created and loaded the first time it is needed and then reused. Update
 * events go to UrlLogManager's listener, and the finish hook stops that reporter.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;
import android.text.TextUtils;

import com.cyroza.engine.config.EngineConfig;
import com.cyroza.engine.notify.listener.UpdateListener;
import com.cyroza.engine.antivirus.update.DefaultEngine;
import com.cyroza.engine.urldetector.UrlDetector;

import java.io.File;

public final class UrlProvider extends DefaultEngine {
	/**
	 * Created by whichever of getEngineConfigPath or getSigConfigPath runs first; both load it if
	 * it is not loaded yet.
	 */
	private EngineConfig urlConfig;

	public UrlProvider(Context context) {
		super(context);
	}

	@Override
	public final int installPackage(String path, String signPath) {
		int ret = UrlDetector.getInstance().updateUrlData(path, signPath, 1);
		if (ret < 0) {
			ret = -1;
		} else {
			ret = 1;
		}
		return ret;
	}

	@Override
	public final int installPackageWithKey(String packagePath, String signPath,
			String packageType) {
		// Defaults to 3 for null, empty or unrecognised types; case is ignored, so ZIP maps to 1
		// and Tar to 2.
		int type = 3;
		if (!TextUtils.isEmpty(packageType)) {
			if (packageType.equalsIgnoreCase("zip")) {
				type = 1;
			} else if (packageType.equalsIgnoreCase("tar")) {
				type = 2;
			} else if (packageType.equalsIgnoreCase("total")) {
				type = 3;
			}
		}
		int ret = UrlDetector.getInstance().updateUrlData(packagePath,
				signPath, type);
		if (ret < 0) {
			ret = -1;
		} else {
			ret = 1;
		}
		return ret;
	}

	@Override
	public final String getEngineVersion() {
		return UrlDetector.getInstance().getEngineVersion();
	}

	@Override
	public final String getEngineConfigPath(String configFile) {
		if (urlConfig == null) {
			File dir = context.getDir("avl_bank", Context.MODE_PRIVATE);
			File url_conf = new File(dir, "url/conf/url.conf");
			urlConfig = new EngineConfig(url_conf.getAbsolutePath(),
					getSdkDataDir());
		}
		if (!urlConfig.isLoaded()) {
			urlConfig.load();
		}
		// The update URL is built for the CPU architecture directory that the base class reports.
		String conf_dir = getCpuArchDir();
		String defaultConfig = urlConfig.buildUpdateUrl(conf_dir);
		return getBuildConfigPath(defaultConfig, configFile);
	}

	@Override
	public final void setUpdateListener(UpdateListener updateListener) {
		// Update progress goes to the URL log reporter, which ignores it until UrlLogManager.init
		// has run.
		UrlLogManager.setListener(updateListener);
	}

	@Override
	public final String getSigLibVersion() {
		return UrlDetector.getInstance().getSigLibVersion();
	}

	@Override
	public final String getSigConfigPath(String configFile) {
		if (urlConfig == null) {
			File dir = context.getDir("avl_bank", Context.MODE_PRIVATE);
			File url_conf = new File(dir, "url/conf/url.conf");
			urlConfig = new EngineConfig(url_conf.getAbsolutePath(),
					getSdkDataDir());
		}
		if (!urlConfig.isLoaded()) {
			urlConfig.load();
		}
		String defaultConfig = urlConfig.getSigLibUrl();
		return getConfigPath(defaultConfig, configFile);
	}

	@Override
	public final void onUpdateFinished() {
		UrlLogManager.stop();
	}

	@Override
	public final String getEngineDir() {
		// Makes sure a directory exists at sdk/url_update; a plain file with that name is deleted
		// and replaced by a directory.
		File dir = context.getDir("avl_bank", Context.MODE_PRIVATE);
		File updateFile = new File(dir, "sdk/url_update");
		if (!updateFile.exists()) {
			updateFile.mkdirs();
		} else if (updateFile.isFile()) {
			updateFile.delete();
			updateFile.mkdirs();
		}
		return updateFile.getAbsolutePath();
	}
}
