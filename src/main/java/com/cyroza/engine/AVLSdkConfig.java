/*
 * Holds SDK settings built through the nested Builder. The builder fills one instance in place,
 * and build returns that same instance, so any setter call made after build still changes it.
 */
package com.cyroza.engine;

public final class AVLSdkConfig {
    public static final int FLAG_LITE_DEVICE = 0;
    public static final int FLAG_HIGH_DEVICE = 1;

    public static class Builder {
        private final AVLSdkConfig config;

        public Builder() {
            config = new AVLSdkConfig();
        }

        public AVLSdkConfig build() {
            return config;
        }

        public Builder setDeviceType(int deviceType) {
            config.deviceType = deviceType;
            return this;
        }

        public Builder setLogUploadUrl(String logUploadUrl) {
            config.logUploadUrl = logUploadUrl;
            return this;
        }
    }

    /**
     * Stays -1 until setDeviceType is called. The FLAG constants are 0 and 1, but the setter
     * stores any int.
     */
    private int deviceType = -1;
    private String logUploadUrl = null;

    private AVLSdkConfig() {
    }

    public final int getDeviceType() {
        return deviceType;
    }

    public final String getLogUploadUrl() {
        return logUploadUrl;
    }
}
