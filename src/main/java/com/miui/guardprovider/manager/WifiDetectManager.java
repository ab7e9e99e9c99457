/*
 * Starts one of four kinds of Wi-Fi check on an engine chosen by name and returns a status code at
 * once; results reach the client only through the IWifiDetectObserver handed to the engine. Each
 * call picks the first EngineDesc whose name occurs in the given string and creates a new engine
 * by reflection. The check then runs directly, or only after the engine's init callback reports
 * completion.
 */
package com.miui.guardprovider.manager;

import com.miui.guardprovider.aidl.IWifiDetectObserver;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;

public class WifiDetectManager {
    protected static final String TAG = WifiDetectManager.class.getSimpleName();
    private static WifiDetectManager wifiDetectManager = null;

    public static synchronized WifiDetectManager getInstance() {
        if (wifiDetectManager == null) {
            wifiDetectManager = new WifiDetectManager();
        }
        return wifiDetectManager;
    }

    private WifiDetectManager() {
    }

    /**
     * Same reflective construction as in UrlScanManager: a public (EngineDesc) constructor is
     * required, a descriptor with no class gives null, and reflection errors become
     * RuntimeException.
     */
    private static AbsEngine createEngine(EngineDesc engineDesc) {
        AbsEngine engine = null;
        if (engineDesc.engineClass != null) {
            try {
                engine = engineDesc.engineClass.getConstructor(EngineDesc.class).newInstance(engineDesc);
            } catch (InstantiationException e) {
                throw new RuntimeException("引擎类型转换异常 InstantiationException");
            } catch (IllegalAccessException e) {
                throw new RuntimeException("引擎类型转换异常 IllegalAccessException");
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("引擎类型转换异常 IllegalArgumentException");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("引擎类型转换异常 IllegalArgumentException");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("引擎类型转换异常 IllegalArgumentException");
            }
        }
        return engine;
    }

    public int wifiDetectNetworkState(String nameString, IWifiDetectObserver callback) {
        return wifiDetect(nameString, AbsEngine.WifiDetectType.NETWORKSTATE, callback, null);
    }

    public int wifiDetectDnsAndPhishing(String nameString, IWifiDetectObserver callback) {
        return wifiDetect(nameString, AbsEngine.WifiDetectType.DNSANDPHISHING, callback, null);
    }

    public int wifiDetectArp(String nameString, IWifiDetectObserver callback, String info) {
        // Only the ARP check passes extra data (the info string) to the engine; the other checks
        // pass null.
        return wifiDetect(nameString, AbsEngine.WifiDetectType.ARP, callback, info);
    }
    public int wifiDetectSecurity(String nameString, IWifiDetectObserver callback) {
        return wifiDetect(nameString, AbsEngine.WifiDetectType.SECURITY, callback, null);
    }

    private int wifiDetect(String nameString, AbsEngine.WifiDetectType type,
            IWifiDetectObserver callback, Object obj) {
        AbsEngine engine = null;
        for (EngineDesc desc : EngineDesc.values()) {
            if (nameString.contains(desc.name)) {
                engine = createEngine(desc);
                break;
            }
        }
        // No matching descriptor, or a descriptor without an engine class, returns the unsupported
        // code and the callback is never used.
        if (engine == null) {
            return AbsEngine.WIFI_DETECT_UNSUPPORT;
        }
        final AbsEngine absEngine = engine;
        // For engines that need setup, the check runs only from onInitComplete, whatever result
        // value it receives; onInitFail only logs, so the callback is not invoked from here.
        if (absEngine.isNeedInit()) { /*需要初始化的引擎*/
            absEngine.init(new AbsEngine.OnInitCompleteListener() {
                @Override
                public void onInitComplete(int _loadedResult) {
                    LogUtils.log("d", TAG, "onInitComplete : " + _loadedResult);
                    absEngine.wifiDetect(callback, type, obj);
                }

                @Override
                public void onInitFail(int _errorCode) {
                    LogUtils.log("d", TAG, "onInitFail : " + _errorCode);
                }
            });
        } else {
            absEngine.wifiDetect(callback, type, obj);
        }
        // Pending is returned in every case where an engine was found, whether or not the check
        // has run.
        return AbsEngine.WIFI_DETECT_PENDING;
    }
}
