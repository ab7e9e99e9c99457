package com.cyroza.engine.urldetector;

/**
 * Holds the single UrlDetector instance.
 */
final class UrlDetectorHolder {
	/**
	 * Created when this class is first touched, normally by getInstance.
	 */
	public static UrlDetector INSTANCE = new UrlDetector((byte) 0);
}
