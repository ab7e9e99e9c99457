package com.miui.guardprovider.aidl;

parcelable UpdateInfo;
