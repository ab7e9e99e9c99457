package com.miui.guardprovider.service;

parcelable ProxyPackageInfo;
