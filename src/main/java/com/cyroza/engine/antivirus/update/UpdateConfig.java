/*
 * Reads update settings from a Properties map through typed getters. Each getter looks up one key,
 * rejects a missing or empty value with ConfigException and trims what it returns. @SneakyThrows
 * lets ConfigException leave the getters without a throws clause.
 */
package com.cyroza.engine.antivirus.update;

import android.text.TextUtils;

import com.cyroza.engine.antivirus.update.error.ConfigException;

import java.util.Properties;

import lombok.SneakyThrows;

/**
 * 更新配置类
 */
public final class UpdateConfig extends Properties {
    /**
     * @return 是否为new
     */
    @SneakyThrows
    public final boolean isNew() {
        String isNew = this.getProperty("is_new");
        // A value of only spaces passes this check and, once trimmed, matches neither "1" nor "0",
        // so it returns true.
        if (TextUtils.isEmpty(isNew))
            throw new ConfigException("is_new can't be found");

        // After trimming, "1" gives true and "0" gives false. Any other non-empty text, such as
        // "yes", also gives true.
        if (isNew.trim().equals("1"))
            return true;
        else if (isNew.trim().equals("0"))
            return false;
        else
            return true;
    }

    /**
     * @return 获取version
     */
    @SneakyThrows
    public final String getVersion() {
        String version = this.getProperty("version");
        // A value made only of spaces passes the emptiness check and comes back as "".
        if (TextUtils.isEmpty(version))
            throw new ConfigException("version can't be found");

        return version.trim();
    }

    /**
     * @return 获取下载url
     */
    @SneakyThrows
    public final String getRealUpdateUrl() {
        String realUpdateUrl = this.getProperty("real_update_url");
        if (TextUtils.isEmpty(realUpdateUrl))
            throw new ConfigException("real_update_url can't be found");

        return realUpdateUrl.trim();
    }

    /**
     * @return 获取文件大小
     */
    @SneakyThrows
    public final long getFileSize() {
        String fileSize = this.getProperty("file_size");
        if (TextUtils.isEmpty(fileSize))
            throw new ConfigException("file_size can't be found");

        // " 2048 " becomes 2048. Text that is not a whole number, such as "2KB", makes
        // Long.valueOf throw NumberFormatException rather than ConfigException.
        return Long.valueOf(fileSize.trim()).longValue();
    }

    /**
     * @return 获取文件md5
     */
    @SneakyThrows
    public final String getFileMd5() {
        String fileMd5 = this.getProperty("file_md5");
        if (TextUtils.isEmpty(fileMd5))
            throw new ConfigException("file_md5 can't be found");

        return fileMd5.trim();
    }
}
