/*
 * Describes one reporting module through ModuleDescriptor. Plain getters return package-private
 * fields, while the two context-taking methods build their text through provider classes. Each
 * call creates the configured provider reflectively with its no-argument constructor. It falls
 * back to the base ExtraDataProvider or VersionProvider when no class is set, when the class is
 * not a subtype, or when instantiation throws InstantiationException or IllegalAccessException.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;

import com.cyroza.engine.report.ModuleDescriptor;
import com.cyroza.engine.report.ReportInfo;
import com.cyroza.engine.report.provider.ExtraDataProvider;
import com.cyroza.engine.report.provider.VersionProvider;

public final class ModuleInfo implements ModuleDescriptor {
    String name;
    String exceptionName;
    String path;
    int maxSize;
    ReportInfo info;
    String label;
    String reportUrl;
    String channel;
    /**
     * Checked with isAssignableFrom before use, so a class of any other type is ignored rather
     * than raising an error.
     */
    Class versionProviderClass;
    Class extraProviderClass;

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final String getExtraData(Context context) {
        if (this.extraProviderClass != null) {
            try {
                if (ExtraDataProvider.class.isAssignableFrom(this.extraProviderClass)) {
                    // A fresh provider is created on every call and receives the channel along
                    // with the context. Exceptions thrown by its constructor, other than the two
                    // caught below, propagate to the caller.
                    return ((ExtraDataProvider) this.extraProviderClass.newInstance()).getExtraData(context, this.channel);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return new ExtraDataProvider().getExtraData(context, this.channel);
    }

    @Override
    public final String getExceptionName() {
        return this.exceptionName;
    }

    @Override
    public final String getVersionInfo(Context context) {
        if (this.versionProviderClass != null) {
            try {
                if (VersionProvider.class.isAssignableFrom(this.versionProviderClass)) {
                    return ((VersionProvider) this.versionProviderClass.newInstance()).getVersionString(context);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return new VersionProvider().getVersionString(context);
    }

    @Override
    public final String getPath() {
        return this.path;
    }

    @Override
    public final int getMaxSize() {
        return this.maxSize;
    }

    @Override
    public final ReportInfo getInfo() {
        return this.info;
    }

    @Override
    public final String getLabel() {
        return this.label;
    }

    @Override
    public final String getReportUrl() {
        return this.reportUrl;
    }
}
