package com.miui.guardprovider.service;

parcelable ProxyFileInfo;
