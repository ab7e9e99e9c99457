/*
 * Mutable Parcelable record of one path's scan verdict, with public fields that the engine
 * adapters fill directly. It is written as five strings, then three ints, then the two flags as 0
 * or 1.
 */
package com.miui.guardprovider.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One scanned path's result, as an engine reports it and as the service hands it to its callers.
 */
public class VirusInfo implements Parcelable {
    public String path;
    public String packageName;
    public String virusName;
    public String virusDescription;
    public String engineName;
    /**
     * Holds the RET_* level set by the engine adapters; 0 until one sets it.
     */
    public int virusLevel;
    public int virusType;
    /**
     * AvastEngine sets it from package info when it finds some; otherwise it stays 0.
     */
    public int versionCode;
    public boolean isAuthoritative;
    public boolean isInCache;

    public VirusInfo() {
    }

    /**
     * The field order must mirror writeToParcel exactly; any nonzero int is read back as true.
     */
    protected VirusInfo(Parcel in) {
        path = in.readString();
        packageName = in.readString();
        virusName = in.readString();
        virusDescription = in.readString();
        engineName = in.readString();
        virusLevel = in.readInt();
        virusType = in.readInt();
        versionCode = in.readInt();
        isAuthoritative = in.readInt() != 0;
        isInCache = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(packageName);
        dest.writeString(virusName);
        dest.writeString(virusDescription);
        dest.writeString(engineName);
        dest.writeInt(virusLevel);
        dest.writeInt(virusType);
        dest.writeInt(versionCode);
        dest.writeInt(isAuthoritative ? 1 : 0);
        dest.writeInt(isInCache ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VirusInfo> CREATOR = new Creator<VirusInfo>() {
        @Override
        public VirusInfo createFromParcel(Parcel in) {
            return new VirusInfo(in);
        }

        @Override
        public VirusInfo[] newArray(int size) {
            return new VirusInfo[size];
        }
    };

    @Override
    public String toString() {
        // Leaves out the description, the type, versionCode and isAuthoritative.
        return "VirusInfo{path=" + path + ", packageName=" + packageName + ", virusName=" + virusName
                + ", virusLevel=" + virusLevel + ", engineName=" + engineName + ", isInCache=" + isInCache + "}";
    }
}
