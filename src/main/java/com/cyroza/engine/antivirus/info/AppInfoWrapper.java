/*
 * Holds a snapshot of a scanned app's details behind the AVLAppInfo interface. The constructor
 * copies the name, package, path, virus name and danger level once, so later changes to the source
 * object do not show here.
 */
package com.cyroza.engine.antivirus.info;

import com.cyroza.engine.AVLAppInfo;
import com.cyroza.engine.content.AvAppInfo;

public final class AppInfoWrapper implements AVLAppInfo {
	private String appName;
	private String packageName;
	private String path;
	private String virusName;
	private int dangerLevel = 0;

	/**
	 * A null source leaves every string null and the danger level 0.
	 */
	public AppInfoWrapper(AvAppInfo scannedInfo) {
		if (scannedInfo != null) {
			appName = scannedInfo.getAppName();
			packageName = scannedInfo.getPackageName();
			path = scannedInfo.getPath();
			virusName = scannedInfo.getVirusName();
			dangerLevel = scannedInfo.getDangerLevel();
		}
	}

	@Override
	public final String getAppName() {
		return appName;
	}

	@Override
	public final int getDangerLevel() {
		return dangerLevel;
	}

	@Override
	public final String getPackageName() {
		return packageName;
	}

	@Override
	public final String getPath() {
		return path;
	}

	@Override
	public final String getVirusName() {
		return virusName;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append("appName").append("=").append(appName);
		sb.append(",");
		sb.append("packageName").append("=").append(packageName);
		sb.append(",");
		sb.append("path").append("=").append(path);
		sb.append(",");
		sb.append("virusName").append("=").append(virusName);
		sb.append(",");
		sb.append("dangerLevel").append("=").append(dangerLevel);
		sb.append("]");
		return sb.toString();
	}
}
