/*
 * Snapshots a File's absolute path, directory flag and length at construction and carries them
 * across Binder as a Parcelable; later changes to the file are not reflected. writeToParcel and
 * the Parcel constructor must keep one field order, string then int then long, or the values read
 * back come out shifted.
 */
package com.miui.guardprovider.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One file as the file proxy hands it to its callers: enough to list it and to delete it.
 */
public class ProxyFileInfo implements Parcelable {
    private final String mPath;
    private final boolean mIsDirectory;
    private final long mLength;

    public ProxyFileInfo(File file) {
        mPath = file.getAbsolutePath();
        mIsDirectory = file.isDirectory();
        // File.length gives 0 for a missing file and an unspecified value for a directory, so
        // mLength is meaningful only when mIsDirectory is false.
        mLength = file.length();
    }

    protected ProxyFileInfo(Parcel in) {
        mPath = in.readString();
        mIsDirectory = in.readInt() != 0;
        mLength = in.readLong();
    }

    public String getPath() {
        return mPath;
    }

    public boolean isDirectory() {
        return mIsDirectory;
    }

    public long length() {
        return mLength;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeInt(mIsDirectory ? 1 : 0);
        dest.writeLong(mLength);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProxyFileInfo> CREATOR = new Creator<ProxyFileInfo>() {
        @Override
        public ProxyFileInfo createFromParcel(Parcel in) {
            return new ProxyFileInfo(in);
        }

        @Override
        public ProxyFileInfo[] newArray(int size) {
            return new ProxyFileInfo[size];
        }
    };
}
