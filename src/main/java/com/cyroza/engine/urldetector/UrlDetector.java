/*
 * Wraps a native URL-matching library behind one process-wide instance from getInstance. Either
 * init method loads the native code, points it at a library path, loads URL data and sets the
 * initialized flag. checkUrl refuses to match until one of them has succeeded. Init returns 0 or 1
 * on success and -1 on failure; 1 also comes back when already initialized.
 */
package com.cyroza.engine.urldetector;

import android.text.TextUtils;

import java.io.File;

public class UrlDetector {

	/**
	 * Set only when loadURL returns 0 or 1; once true, both init methods return 1 without
	 * reloading.
	 */
	private boolean initialized = false;

	private UrlDetector() {
	}

	/**
	 * Package-private entry for the holder's static field; the byte argument is ignored.
	 */
	UrlDetector(byte b) {
		this();
	}

	public static UrlDetector getInstance() {
		return UrlDetectorHolder.INSTANCE;
	}

	public final synchronized int initWithUrlData(String urlDataPath) {
		if (initialized) {
			return 1;
		}
		try {
			// Resolves the library by name from the app's native library path; a load failure
			// returns -1 before the data path is checked.
			System.loadLibrary("urldetectorsys");
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return -1;
		}
		if (TextUtils.isEmpty(urlDataPath)) {
			return -1;
		}
		int ret = setLibPath("libavlurl.so");
		if (ret != 0) {
			return -1;
		}

		int loadRet = loadURL(urlDataPath);
		// Load result -1 fails, 0 and 1 both mark the detector initialized and pass through, and
		// any other value falls to -1 without marking it.
		switch (loadRet) {
		case -1:
			return -1;
		case 0:
			initialized = true;
			return 0;
		case 1:
			initialized = true;
			return 1;
		}
		return -1;
	}

	public final synchronized int initWithSoPath(String soPath, String urlDataPath) {
		if (initialized) {
			return 1;
		}
		File soFile = new File(soPath);
		if (!soFile.exists()) {
			new Exception("so file not found!").printStackTrace();
			return -1;
		}
		if (!loadLibraryFile(soPath)) {
			return -1;
		}
		if (TextUtils.isEmpty(urlDataPath)) {
			return -1;
		}
		// the URL engine module is expected next to the loaded library
		File file = new File(soFile.getParent(), "liburl.so");
		if(!file.exists()){
			return -1;
		}
		int ret = setLibPath(file.getAbsolutePath());
		if (ret != 0) {
			return -1;
		}
		int loadRet = loadURL(urlDataPath);

		// Runs after loadURL, so a nonzero result here returns -1 and leaves initialized false
		// even when the data loaded.
		ret = setEngineModulePath(file.getAbsolutePath());
		if (ret != 0) {
			return -1;
		}
		switch (loadRet) {
		case -1:
			return -1;
		case 0:
			initialized = true;
			return 0;
		case 1:
			initialized = true;
			return 1;
		}
		return -1;
	}
	
	/**
	 * Goes straight to native code with no initialized check.
	 */
	public final int updateUrlData(String sigSrcDB, String sigDestDB, int dbSrcType) {
		return updateURL(sigSrcDB, sigDestDB, dbSrcType);
	}

	/**
	 * Returns -1 for an empty URL or before init. It matches with network use off, passes 0, 1 or
	 * 2 through, and maps any other native result, such as 5, to -1.
	 */
	public final int checkUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			new Exception("url is null or empty!").printStackTrace();
			return -1;
		}
		if (!initialized) {
			new Exception("is not call init(String soPath,String urlDatePath) or init failed!").printStackTrace();
			return -1;
		}
		int result = matchURL(url, false);
		switch (result) {
		case 0:
			return 0;
		case 1:
			return 1;
		case 2:
			return 2;
		default:
			return -1;
		}
	}

	public final boolean isInitialized() {
		return initialized;
	}

	public final int setLogDirectory(String logPath) {
		return setLogPath(logPath);
	}

	public native void setNetworkEnabled(boolean status);

	public final String getEngineVersion() {
		return getURLEngineVersion();
	}

	public final String getSigLibVersion() {
		return getURLSigLibVersion();
	}

	private native int checkAPPToken();

	private native int computeAPPToken(String en_URLDB_Path, String en_APPToken);

	private native int loadURL(String strUrlDBPath);

	private native int setLibPath(String urlLibPath);

	private native int matchURL(String strURL, boolean bNeedNetwork);

	private native void unLoadURL();

	private native String getURLEngineVersion();

	private native String getURLSigLibVersion();

	private native int setURLLibPath(String url_sig_update_url, String url_sig_update);

	private native int updateURL(String str_sig_db_src, String out_sig_db_des, int dbSrcType);

	private native int setLogPath(String logPath);

	private native int setEngineModulePath(String logPath);
	
	/**
	 * Loads by absolute path. It prints the stack trace and returns false on any Exception or
	 * UnsatisfiedLinkError.
	 */
	private static boolean loadLibraryFile(String libraryFliePath) {
		try {
			System.load(libraryFliePath);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		}
		return false;
	}

}
