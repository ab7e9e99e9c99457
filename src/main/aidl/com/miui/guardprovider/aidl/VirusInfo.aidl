package com.miui.guardprovider.aidl;

parcelable VirusInfo;
