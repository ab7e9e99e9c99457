/*
 * Copies package name, version name and version code out of a PackageInfo, such as one parsed from
 * an APK file, and carries them over Binder with a label that the caller sets afterwards. The
 * Parcel constructor reads in the order writeToParcel writes: two strings, an int, then a string.
 */
package com.miui.guardprovider.service;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * An APK file's package as the file proxy hands it to its callers: name, version and label.
 */
public class ProxyPackageInfo implements Parcelable {
    private final String mPackageName;
    private final String mVersionName;
    private final int mVersionCode;
    /**
     * The only mutable field, since it is filled after construction; it stays null until setLabel,
     * and a null label survives the parcel round trip because Parcel strings may be null.
     */
    private String mLabel;

    public ProxyPackageInfo(PackageInfo info) {
        mPackageName = info.packageName;
        mVersionName = info.versionName;
        // versionName may be null when the package declares none, and it is passed on as it is.
        mVersionCode = info.versionCode;
    }

    protected ProxyPackageInfo(Parcel in) {
        mPackageName = in.readString();
        mVersionName = in.readString();
        mVersionCode = in.readInt();
        mLabel = in.readString();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mVersionName);
        dest.writeInt(mVersionCode);
        dest.writeString(mLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProxyPackageInfo> CREATOR = new Creator<ProxyPackageInfo>() {
        @Override
        public ProxyPackageInfo createFromParcel(Parcel in) {
            return new ProxyPackageInfo(in);
        }

        @Override
        public ProxyPackageInfo[] newArray(int size) {
            return new ProxyPackageInfo[size];
        }
    };
}
