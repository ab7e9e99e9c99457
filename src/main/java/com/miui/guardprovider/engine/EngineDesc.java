/*
 * Describes the four antivirus engines with their display name, weight, implementation class,
 * preference key, cloud-scan flag, string resources and scope. getPriorityEngineList picks which
 * of them apply on the current build by scope, keeping declaration order. AbsEngine's descriptor
 * constructor reads name and weight from these constants.
 */
package com.miui.guardprovider.engine;

import com.miui.guardprovider.R;
import com.miui.guardprovider.engine.antiy.AvlEngine;
import com.miui.guardprovider.engine.avast.AvastEngine;
import com.miui.guardprovider.engine.mi.MiEngine;
import com.miui.guardprovider.engine.tencent.TencentEngine;

import java.util.ArrayList;
import java.util.List;

import miui.os.Build;

public enum EngineDesc {
    /**
     * MI passes -1 where the others pass a string-array resource id.
     */
    MI("MiEngine", 100, MiEngine.class, "sp_key_mi_engine_enable", true, R.string.Mi, -1, AbsEngine.SCOPE_TYPE_GLOBAL),
    AVL("AVL", 11, AvlEngine.class, "sp_key_avl_engine_enable", false, R.string.AVL, R.array.avl_string_info, AbsEngine.SCOPE_TYPE_MAINLAND),
    TENCENT("TENCENT", 10, TencentEngine.class, "sp_key_tencent_engine_enable", true, R.string.Tencent, R.array.tencent_string_info, AbsEngine.SCOPE_TYPE_MAINLAND),
    AVAST("Avast", 9, AvastEngine.class, "sp_key_avast_engine_enable", false, R.string.Avast, R.array.avast_string_info, AbsEngine.SCOPE_TYPE_OVERSEA);

    /**
     * Maintained by hand; it matches values().length only while there are exactly four constants.
     */
    public static final int engineNum = 4;

    private EngineDesc(String name, int weight, Class<? extends AbsEngine> engineClass, String spKey,
            boolean isSupportCloundScan, int stringId, int stringInfoArrayId, int type) {
        this.name = name;
        this.weight = weight;
        this.engineClass = engineClass;
        this.spEnableKey = spKey;
        this.isSupportCloundScan = isSupportCloundScan;
        this.stringInfoId = stringInfoArrayId;
        this.stringId = stringId;
        this.scopeType = type;
    }

    /**
     * This field is separate from the enum's name() method: MI holds "MiEngine" here while name()
     * returns "MI".
     */
    public String name;
    public int weight;
    public Class<? extends AbsEngine> engineClass;
    public String spEnableKey;
    public boolean isSupportCloundScan;
    public int stringInfoId;
    public int stringId;
    public int scopeType;

    /**
     * Global and oversea engines are always added, mainland engines only when
     * Build.IS_INTERNATIONAL_BUILD is false. So an international build gets MI and AVAST, and any
     * other build gets all four in declaration order.
     */
    public static List<EngineDesc> getPriorityEngineList() {
        List<EngineDesc> engineList = new ArrayList<>();
        for (EngineDesc engineDesc :EngineDesc.values()) {
            if (engineDesc.scopeType == AbsEngine.SCOPE_TYPE_GLOBAL) {
                //global
                engineList.add(engineDesc);
            } else if (engineDesc.scopeType == AbsEngine.SCOPE_TYPE_OVERSEA) {
                //oversea
                engineList.add(engineDesc);
            } else if (engineDesc.scopeType == AbsEngine.SCOPE_TYPE_MAINLAND &&
                    !Build.IS_INTERNATIONAL_BUILD) {
                //mainland, only on non-international builds
                engineList.add(engineDesc);
            }
        }
        return engineList;
    }
}
