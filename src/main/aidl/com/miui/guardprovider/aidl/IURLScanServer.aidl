package com.miui.guardprovider.aidl;

interface IURLScanServer {
    int scanURL(String engineName, String url);
    int updateURLRule(String engineName);
}
