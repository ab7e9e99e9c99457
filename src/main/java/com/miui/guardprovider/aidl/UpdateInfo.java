/*
 * Parcelable pair of an engine name and its update result code, written as a string followed by an
 * int.
 */
package com.miui.guardprovider.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One engine's update result, handed to IVirusObserver.onUpdateItemFinished.
 */
public class UpdateInfo implements Parcelable {
    public String engineName;
    public int updateResult;

    public UpdateInfo() {
    }

    /**
     * Reads in the same order that writeToParcel writes; changing one side without the other
     * scrambles the values.
     */
    protected UpdateInfo(Parcel in) {
        engineName = in.readString();
        updateResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(engineName);
        dest.writeInt(updateResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
