/*
 * Runs either a URL scan or a URL-rule update on one engine chosen by name. scan picks the first
 * EngineDesc whose name occurs in the given string, builds a new engine by reflection and
 * initialises it. If initialisation reported success, it calls the engine's urlMethod with the
 * requested type and returns that code. The caller waits until urlMethod returns.
 */
package com.miui.guardprovider.manager;

import android.util.Log;

import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

public class UrlScanManager {
    protected static final String TAG = UrlScanManager.class.getSimpleName();
    private static UrlScanManager urlScanManager = null;

    public static synchronized UrlScanManager getInstance() {
        if (urlScanManager == null) {
            urlScanManager = new UrlScanManager();
        }
        return urlScanManager;
    }

    private UrlScanManager() {
    }

    /**
     * Needs a public constructor that takes an EngineDesc; a descriptor with no class yields null,
     * and any reflection failure becomes an unchecked RuntimeException thrown to the caller.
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

    public int scanURL(String nameString, String url) {
        return scan(nameString, AbsEngine.URL_METHOD_TYPE_SCAN, url);
    }

    public int updateURLRule(String nameString) {
        return scan(nameString, AbsEngine.URL_METHOD_TYPE_UPDATE, null);
    }

    private int scan(String nameString, int type, String arg) {
        AbsEngine engine = null;
        // Matching is by substring in declaration order, so a string that contains two descriptor
        // names selects the earlier one; a null nameString throws.
        for (EngineDesc desc : EngineDesc.values()) {
            if (nameString.contains(desc.name)) {
                engine = createEngine(desc);
                break;
            }
        }
        // Returned when no descriptor matches or initialisation does not report success.
        int ret = AbsEngine.URL_CHECK_FAILED;
        if (engine != null) {
            AtomicInteger result = new AtomicInteger();
            engine.init(new AbsEngine.OnInitCompleteListener() {
                @Override
                public void onInitComplete(int initResult) {
                    result.set(initResult);
                }

                @Override
                public void onInitFail(int errorCode) {
                    result.set(errorCode);
                }
            });
            // The result is read as soon as init returns, so only a listener call made before then
            // is seen here.
            if (result.get() == AbsEngine.INIT_SUCCESS) {
                Log.i(TAG, "UrlScanManager scan url");
                ret = engine.urlMethod(type, arg);
            }
        }
        return ret;
    }

}
