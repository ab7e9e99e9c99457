/*
 * Runs antivirus scans and signature updates through a set of pluggable engines. Each job is an
 * AntiVirusTask registered in the static taskList under a small integer id, which callers use to
 * cancel it. A scan walks the paths one at a time and, for each path, the enabled engines from
 * highest to lowest weight. It starts one engine at a time and resumes from that engine's finish
 * callback, so the work is a chain of asynchronous steps rather than a loop on one thread. Updates
 * run all engines at once and count them down. Which engines are enabled is stored in shared
 * preferences, seeded by the private constructor.
 */
package com.miui.guardprovider.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.miui.guardprovider.GuardApplication;
import com.miui.guardprovider.aidl.IVirusObserver;
import com.miui.guardprovider.aidl.UpdateInfo;
import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.engine.mi.MiEngine;
import com.miui.guardprovider.utils.LogUtils;
import com.miui.guardprovider.utils.PermssionUtil;
import com.miui.guardprovider.utils.SharedPreferenceUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import miui.os.Build;

public class AntivirusManager {
    public static final String SP_KEY_MI_ENGINE_ENABLE = "sp_key_mi_engine_enable";
    public static final String SP_KEY_AVAST_ENGINE_ENABLE = "sp_key_avast_engine_enable";
    public static final String SP_KEY_TENCENT_ENGINE_ENABLE = "sp_key_tencent_engine_enable";
    public static final String SP_KEY_AVL_ENGINE_ENABLE = "sp_key_avl_engine_enable";
    protected static final String TAG = AntivirusManager.class.getSimpleName();
    /**
     * Delay in milliseconds (5000) before a MiEngine scan starts when a task runs in
     * SCAN_TYPE_REBUILD_CACHE mode; normal scans keep the TaskState default of 0.
     */
    public static long DELAYED_TIME_SCAN_CACHE = 5 * 1000;
    public static long DELAYED_TIME_CLEAR_CACHE = 3 * 1000;
    public static final int SCAN_TYPE_NORMAL = 1;
    /**
     * Rebuild mode makes every engine scan every path: both the cache shortcut and the early stop
     * on an authoritative or virus verdict are turned off.
     */
    public static final int SCAN_TYPE_REBUILD_CACHE = 2;
    /**
     * Both flags are written together on first run, so the reset in reSetDefaultEngine runs only
     * for installs that have the init flag but not the reinit flag.
     */
    private static final String SP_ANTIVIRUS_IS_INIT = "antivirus_is_init";
    private static final String SP_ANTIVIRUS_IS_REINIT = "antivirus_is_reinit";
    private static final int MSG_CLEAR_CACHE = 1;
    /**
     * Upper bound on live tasks, checked by startScan and update; ids themselves range from 0 to
     * MAX_ID_SIZE (100) inclusive, see addNewTask.
     */
    private static int MAX_TASK_SIZE = 10;
    private static int MAX_ID_SIZE = MAX_TASK_SIZE * 10;
    private static final long WEEK_IN_MILLIS = 7 * 24 * 60 * 60 * 1000; // 一周

    /**
     * Number of tasks currently in taskList; it changes only inside synchronized (taskList) and is
     * also the first id addNewTask tries.
     */
    public static int taskNum = 0;
    /**
     * Registry of live tasks by id; every access in this class locks on the map itself.
     */
    public static HashMap<Integer, AntiVirusTask> taskList = new HashMap<Integer, AntiVirusTask>();

    /**
     * One scan or one update job. The constructor registers it in taskList at once, so every path
     * that ends or refuses the job must call removeTaskById to give the slot back.
     */
    private class AntiVirusTask {
        private IVirusObserver observer;
        private int id = -1;
        private TaskState state;

        AntiVirusTask(IVirusObserver observer, List<String> engineName) {
            this.observer = observer;
            ArrayList<AbsEngine> CreateEnableEngineList = createEnableEngineList(engineName);
            // The id is taken before any check on whether the job can run, so even a refused
            // update holds an id until update() removes it.
            id = addNewTask(AntiVirusTask.this);

            //权重值越高 排名越靠前
            if (!CreateEnableEngineList.isEmpty()) {
                // Descending weight: for weights 3, 8, 5 the order becomes 8, 5, 3, which is the
                // order in which scan asks engines about each path.
                Collections.sort(CreateEnableEngineList, new Comparator<AbsEngine>() {

                    @Override
                    public int compare(AbsEngine lhs, AbsEngine rhs) {
                        return rhs.getWeight() - lhs.getWeight();
                    }
                });
            }

            //test
            for (AbsEngine engine : CreateEnableEngineList) {
                LogUtils.log("d", TAG, engine.getEngineName());
            }

            // The sorted list is shared with TaskState, which walks it by engineIndex.
            state = new TaskState(CreateEnableEngineList);
        }

        private int getId() {
            return id;
        }

        /**
         * One step of the scan: it either finishes the whole task, moves past paths whose verdict
         * is already settled, or starts exactly one engine on the current path and returns. That
         * engine's onScanFinished, or an init failure, calls back in to take the next step.
         */
        private void scan(final TaskState state) {
            do {
                LogUtils.log("d", TAG, "scan pathIndex : " + state.pathIndex);
                LogUtils.log("d", TAG, "scan engineIndex : " + state.engineIndex);
                // Also reached at once when every path given to startScan was null or missing on
                // disk; onScanFinish is then sent with no results.
                if (state.isScanFinished()
                        || state.scanPaths == null
                        || state.scanPaths.size() == 0) {

                    //scan结束后 就进行引擎的删除释放
                    for (AbsEngine engine : state.enableEngineList) {
                        engine.release();
                    }
                    state.isScaning = false;
                    // Results are collected from a HashMap, so the order of the array sent to
                    // onScanFinish does not follow the order of the scanned paths.
                    VirusInfo[] info = new VirusInfo[state.result.size()];
                    int index = 0;
                    for (String path : state.result.keySet()) {
                        info[index++] = state.result.get(path);
                    }
                    try {
                        if (observer != null) {
                            observer.onScanFinish(id, info);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    removeTaskById(id);
                    return;
                }
                // Must run before isItemScanFinished, which advances engineIndex past cached
                // engines; checked afterwards, a path answered fully from cache would never get
                // onScanStartItem.
                if (state.isItemStart()) {
                    if (observer != null) {
                        try {
                            observer.onScanStartItem(id, state.getPath());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                //判断当前Item是否获取到最好的扫描结果
                //条件：1.所有引擎扫描了该Item 2. 得到最权威的结果
                if (state.isItemScanFinished()) {
                    try {
                        VirusInfo info = state.getVirusInfo();
                        if (observer != null) {
                            // Reports the index of the path just settled and the count of existing
                            // paths; info is null when nothing was stored for the path, for
                            // example when no engine is enabled.
                            observer.onScanProgress(state.pathIndex, state.scanPaths.size(), new VirusInfo[]{info});
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    // The observer callback may have cancelled the task; returning here keeps a
                    // removed task from advancing.
                    if (!state.isScaning) {
                        return;
                    }
                    // takePath moves to the next path and resets engineIndex to 0, so the next
                    // pass starts that path from the highest-weight engine.
                    state.takePath();
                    continue;
                }

                // takeEngine advances engineIndex now, so when this engine fails to init or
                // finishes, the re-entered scan moves on to the following engine.
                final AbsEngine engine = state.takeEngine();
                AbsEngine.OnVirusEngineScanListener listener = new AbsEngine.OnVirusEngineScanListener() {
                    @Override
                    public void onScanStarted() {
                    }

                    @Override
                    public void onScanProgress(int scanType, int current, int total, VirusInfo[] result) {
                        LogUtils.log("d", TAG, "onScanProgress current : " + current);
                        LogUtils.log("d", TAG, "onScanProgress results : " + result[0]);
                        //得到结果信息 进行缓存增加记录

                        VirusInfo info = result[0];

                        // Only clean verdicts are cached; isItemScanFinished later reuses them to
                        // skip that engine for the same path.
                        if (info != null && info.virusLevel == AbsEngine.RET_NOT_VIRUS) {
                            CacheManager.getInstance(GuardApplication.application).addResultInfoToCache(info);
                        }

                        // Keeps one verdict per path: the first, or a later one that
                        // compareVirusLevel ranks above the stored one; whitelisted paths are
                        // never recorded.
                        if ((info != null) &&
                                (!state.result.containsKey(info.path) ||
                                        (AbsEngine.compareVirusLevel(info, state.result.get(info.path)) > 0))) {
                            CacheManager.getInstance(GuardApplication.application);
                            if (!CacheManager.virusInWhiteList(info.path)) {
                                state.result.put(info.path, info);
                            }
                        }
                    }//回调方法 执行完以后自动交给上级onScanFinished进行处理


                    @Override
                    public void onCloudScanError(int scanType, int errCode) {

                    }

                    @Override
                    public void onScanFinished(boolean find) {
                        LogUtils.log("d", TAG, "onScanFinished isAuthoritative = " + find);
                        if (state.isScaning) {
                            scan(state);
                        }
                    }

                    @Override
                    public void onScanCanceled() {
                        LogUtils.log("d", TAG, "onScanCanceled");
                        engine.release();
                    }
                };
                final List<String> paths = new ArrayList<String>();
                paths.add(state.getPath());
                // Both branches scan the same way once the engine is ready; cloud scanning is used
                // only when the task asked for it and the engine supports it.
                if (engine.isNeedInit()) {
                    engine.init(new AbsEngine.OnInitCompleteListener() {
                        @Override
                        public void onInitComplete(int errCode) {
                            LogUtils.log("d", TAG, "onInitComplete : " + errCode);
                            // Checked again because init completes asynchronously and the task may
                            // have been cancelled meanwhile.
                            if (state.isScaning) {
                                // MiEngine scans are posted to the main looper after delayedTime,
                                // 0 ms in a normal scan and 5000 ms in rebuild mode; other engines
                                // scan at once.
                                if (engine instanceof MiEngine) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            engine.scan(paths, listener, state.isCloudScan & engine.isSupportCloudScan());
                                        }
                                    }, state.delayedTime);
                                } else {
                                    engine.scan(paths, listener, state.isCloudScan & engine.isSupportCloudScan());
                                }
                            }
                        }

                        @Override
                        public void onInitFail(int errCode) {
                            LogUtils.log("d", TAG, "onInitFail : " + errCode);
                            //该引擎初始化失败 进行下一个引擎的扫描操作
                            if (state.isScaning) {
                                scan(state);
                            }
                        }
                    });
                } else {
                    if (state.isScaning) {
                        if (engine instanceof MiEngine) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    engine.scan(paths, listener, state.isCloudScan & engine.isSupportCloudScan());
                                }
                            }, state.delayedTime);
                        } else {
                            engine.scan(paths, listener, state.isCloudScan & engine.isSupportCloudScan());
                        }
                    }
                }
                // Leaves the loop; the rest of the work continues from the listener callbacks
                // above.
                break;
            } while (true);
        }


        /**
         * Prepares the state and takes the first step; the id is returned while the scan itself
         * goes on through callbacks.
         */
        public int startScan(String[] paths, boolean needCloudScan, int scanType) {
            LogUtils.log("d", TAG, "start scan");
            state.setCloudScanEnable(needCloudScan);
            state.setPaths(paths);

            // Only rebuild mode changes the delay and scan type; any other value keeps
            // SCAN_TYPE_NORMAL and no delay.
            if (SCAN_TYPE_REBUILD_CACHE == scanType) {
                state.setDelayedTime(DELAYED_TIME_SCAN_CACHE);
                state.setScanType(scanType);
            }

            state.isScaning = true;

            try {
                if (observer != null) {
                    observer.onScanStart(id);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            scan(state);
            return id;
        }

        /**
         * Clearing isScaning first makes any engine callback still in flight return without
         * re-entering scan; the task is removed without sending onScanFinish.
         */
        public void cancelScan() {
            state.isScaning = false;
            state.updatingNum = 0;
            for (AbsEngine engine : state.enableEngineList) {
                engine.cancelScan();
            }
            removeTaskById(id);
        }

        /**
         * Starts every engine's update at once; the observer hears per engine through
         * onUpdateItemFinished and once for the task through onUpdateFinished.
         */
        public int update() {
            // taskNum already counts this task, registered by the constructor, when compared with
            // MAX_TASK_SIZE; on any refusal the id is released and -1 returned.
            if (state.isScaning || state.isUpdating || (taskNum >= MAX_TASK_SIZE) || (state.enableEngineList.size() == 0)) {
                removeTaskById(id);
                return -1;
            }
            //如果正在更新，或者正在扫描，则不允许开启更新
            state.isUpdating = true;
            // updatingNum counts engines still running; each onUpdateFinished lowers it, and the
            // last one, for example the second of two engines, brings it to 0 and ends the task.
            state.updatingNum = state.enableEngineList.size();
            for (int i = 0; i < state.enableEngineList.size(); ++i) {
                final AbsEngine engine = state.enableEngineList.get(i);
                final AbsEngine.OnUpdateListener listener = new AbsEngine.OnUpdateListener() {
                    @Override
                    public void onUpdateStarted() {
                        LogUtils.log("d", TAG, "Engine Name : " + engine.getEngineName());
                    }

                    @Override
                    public void onProgressChanged(int progress) {
                    }

                    @Override
                    public void onCheckStarted() {
                        try {
                            if (observer != null) {
                                observer.onCheckStarted(id);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onUpdateFinished(int updateType, int errCode) {
                        //还剩几个Engine进行更新
                        LogUtils.log("d", TAG, "Engine Name : " + engine.getEngineName());
                        LogUtils.log("d", TAG, "updateType : " + updateType);
                        LogUtils.log("d", TAG, "errCode : " + errCode);
                        LogUtils.log("d", TAG, "updatingNum : " + state.updatingNum);
                        --state.updatingNum;
                        UpdateInfo updateInfo = new UpdateInfo();
                        updateInfo.engineName = engine.getEngineName();
                        updateInfo.updateResult = updateType;
                        try {
                            if (observer != null) {
                                observer.onUpdateItemFinished(updateInfo);
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "onUpdateItemFinished", e);
                        }
                        // Each engine is released as soon as its own update ends, whatever the
                        // result.
                        engine.release();

                        // A cancelled task has given its id back, so its late end neither
                        // notifies the caller nor removes a newer task that took the id.
                        if (state.updatingNum == 0 && state.isUpdating) {
                            try {
                                if (observer != null) {
                                    LogUtils.log("d", TAG, "callBack id : " + id);
                                    observer.onUpdateFinished(id);
                                }
                            } catch (RemoteException e) {
                                Log.e(TAG, "onUpdateFinished", e);
                            }
                            removeTaskById(id);
                        }

                    }

                    @Override
                    public void onUpdateCanceled() {
                        try {
                            if (observer != null) {
                                observer.onUpdateCanceled(id);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                };
                if (engine.isNeedInit()) {
                    engine.init(new AbsEngine.OnInitCompleteListener() {
                        @Override
                        public void onInitComplete(int errCode) {
                            engine.update(listener);
                        }

                        @Override
                        public void onInitFail(int errCode) {
                            // An init failure is reported as a failed update so updatingNum still
                            // counts down and the task can still finish.
                            listener.onUpdateFinished(AbsEngine.UPDATE_TYPE_UPDATE_FAILED, AbsEngine.INIT_FAILED);
                        }
                    });
                } else {
                    engine.update(listener);
                }
            }
            return id;
        }

        /**
         * Clearing isUpdating keeps later onUpdateFinished calls from notifying or removing; only
         * engines that report an update in progress are told to stop.
         */
        public void cancelUpdate() {
            state.isUpdating = false;
            for (AbsEngine engine : state.enableEngineList) {
                if (engine.isUpdating()) {
                    engine.stopUpdate();
                }
            }
            removeTaskById(id);
        }

        /**
         * Engines come in EngineDesc declaration order, not the order of engineName. Unmatched
         * names are ignored, a repeated name yields one engine, and descriptors without an engine
         * class are skipped.
         */
        private ArrayList<AbsEngine> createEnableEngineList(List<String> engineName) {
            AbsEngine engine = null;
            ArrayList<AbsEngine> list = new ArrayList<AbsEngine>();
            for (EngineDesc engineDesc : EngineDesc.values()) {
                if (engineName.contains(engineDesc.name)) {
                    engine = createEngine(engineDesc);
                    if (engine != null) {
                        list.add(engine);
                    }
                }
            }
            LogUtils.log("d", TAG, "after create Engine");
            return list;
        }

        /**
         * Mutable progress of one task, used by scan and by engine callbacks; pathIndex indexes
         * scanPaths and engineIndex indexes enableEngineList for the current path.
         */
        private class TaskState {
            ArrayList<AbsEngine> enableEngineList;
            ArrayList<String> scanPaths = null;
            boolean hasCheckCache = false;
            boolean isScaning = false;
            boolean isUpdating = false;
            boolean isCloudScan = false;
            long delayedTime = 0;
            int updatingNum = 0;
            int scanType = SCAN_TYPE_NORMAL;
            int pathIndex = 0;
            int engineIndex = 0;
            /**
             * Best verdict per path, filled by engine results and by cache hits.
             */
            HashMap<String, VirusInfo> result = new HashMap<String, VirusInfo>();

            public TaskState(ArrayList<AbsEngine> enableEngineList) {
                this.enableEngineList = enableEngineList;
            }

            public void setScanType(int scanType) {
                this.scanType = scanType;
            }

            public void setDelayedTime(long delayedTime) {
                this.delayedTime = delayedTime;
            }

            public void setCloudScanEnable(boolean needCloudScan) {
                isCloudScan = needCloudScan;
            }

            /**
             * Keeps only non-null paths that exist on disk at call time, so pathIndex and the
             * progress total refer to this filtered list.
             */
            public void setPaths(String[] paths) {
                scanPaths = new ArrayList<String>();
                for (String path : paths) {
                    if (path != null) {
                        LogUtils.log("d", TAG, path);
                        File f = new File(path);
                        if (f.exists()) {
                            scanPaths.add(path);
                        }
                    }
                }
            }

            public AbsEngine takeEngine() {
                return enableEngineList.get(engineIndex++);
            }

            public String takePath() {
                engineIndex = 0;
                hasCheckCache = false;
                return scanPaths.get(pathIndex++);
            }

            public AbsEngine getEngine() {
                return enableEngineList.get(engineIndex);
            }

            public String getPath() {
                return scanPaths.get(pathIndex);
            }

            public boolean isItemStart() {
                return engineIndex == 0;
            }

            public boolean isScanFinished() {
                return pathIndex >= scanPaths.size();
            }

            public boolean isScanAllEngine() {
                return SCAN_TYPE_REBUILD_CACHE == scanType;
            }

            /**
             * Decides whether the current path needs no more engines, and may advance engineIndex.
             * Outside rebuild mode, leading engines with a cached verdict for this path are
             * consumed and that verdict stored. The walk stops at the first cache miss, and
             * returns false at a MiEngine, which is always scanned directly. Example: engines A,
             * B, C with A cached and B not: A is consumed and engineIndex becomes 1. B is then
             * scanned unless A's verdict is authoritative.
             */
            public boolean isItemScanFinished() {
                //预先处理cache缓存中的消息
                while ((engineIndex < enableEngineList.size()) && !isScanAllEngine()) {
                    AbsEngine engine = getEngine();
                    // MIUI引擎不进行扫描结果的缓存获取
                    if (engine instanceof MiEngine) {
                        return false;
                    }
                    VirusInfo info = CacheManager.getInstance(GuardApplication.application).getInfoInCache(scanPaths.get(pathIndex), engine.getEngineName());
                    if (info == null) {
                        break;
                    }
                    result.put(info.path, info);
                    takeEngine();
                }

                // All engines have answered, from cache or by scanning.
                if (engineIndex >= enableEngineList.size()) {
                    return true;
                }

                // A verdict that is authoritative, a virus or a possible virus ends the path
                // early, except in rebuild mode where every engine must run.
                VirusInfo info = getVirusInfo();
                return !isScanAllEngine() && (info != null)
                        && (info.isAuthoritative || (info.virusLevel == AbsEngine.RET_IS_VIRUS)
                        || (info.virusLevel == AbsEngine.RET_MAYBE_VIRUS));
            }

            /**
             * Null while no engine has stored a result for the current path.
             */
            public VirusInfo getVirusInfo() {
                String path = scanPaths.get(pathIndex);
                return result.containsKey(path) ? result.get(path) : null;
            }

        }

    }

    /**
     * Main-looper handler, used here only to delay MiEngine scans.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());


    private static AntivirusManager antivirusManager = null;

    /**
     * Lazily created; synchronized so concurrent first calls build one instance and run the
     * preference setup once.
     */
    public static synchronized AntivirusManager getInstance() {
        if (antivirusManager == null) {
            antivirusManager = new AntivirusManager();
        }
        return antivirusManager;
    }

    /**
     * MI is enabled on every construction and removed from the candidate list, so the random
     * choice only touches the other priority engines.
     */
    private AntivirusManager() {

        SharedPreferenceUtil sp = SharedPreferenceUtil.getInstance();
        // 01 国际版设定默认引擎
        // 02 国行版不用初始化引擎
        sp.save(EngineDesc.MI.spEnableKey, true);
        List<EngineDesc> list = EngineDesc.getPriorityEngineList();
        list.remove(EngineDesc.MI);
        // First run: enable one random engine from the rest and mark both init and reinit done, so
        // the reset branch never runs for this install.
        if (!sp.loadBoolean(SP_ANTIVIRUS_IS_INIT)) {
            randomSelectEngine(sp, list);

            sp.save(SP_ANTIVIRUS_IS_INIT, true);
            sp.save(SP_ANTIVIRUS_IS_REINIT, true);
        } else {
            if (!sp.loadBoolean(SP_ANTIVIRUS_IS_REINIT)) {
                reSetDefaultEngine(sp, list);
            }
        }


    }

    /**
     * Runs at most once, since both branches set the reinit flag. Non-international builds only
     * set the flag; international builds first disable every SCOPE_TYPE_MAINLAND engine, then pick
     * one engine at random from the list.
     */
    private void reSetDefaultEngine(SharedPreferenceUtil sp, List<EngineDesc> list) {
        if (!Build.IS_INTERNATIONAL_BUILD) {
            sp.save(SP_ANTIVIRUS_IS_REINIT, true);
            return;
        }
        // 国际版：关闭 scopeType 为 2 的引擎后重新随机选择默认引擎
        for (EngineDesc eg : EngineDesc.values()) {
            if (AbsEngine.SCOPE_TYPE_MAINLAND == eg.scopeType) {
                sp.save(eg.spEnableKey, false);
            }
        }
        randomSelectEngine(sp, list);
        sp.save(SP_ANTIVIRUS_IS_REINIT, true);
    }

    /**
     * Enables exactly one entry and disables the rest; with three entries and nextInt returning 1,
     * only the second is enabled. An empty list leaves the preferences untouched.
     */
    private void randomSelectEngine(SharedPreferenceUtil sp, List<EngineDesc> list) {
        int size = list.size();
        if (size > 0) {
            int random = new Random().nextInt(size);
            int select = 0;
            for (EngineDesc e : list) {
                if (select == random) {
                    sp.save(e.spEnableKey, true);
                } else {
                    sp.save(e.spEnableKey, false);
                }
                select++;
            }
        }
    }

    /**
     * Builds a fresh engine instance only to read its version; returns null when no descriptor has
     * this name.
     */
    public String getVersion(String engineName) {
        for (EngineDesc desc : EngineDesc.values()) {
            if (desc.name.equals(engineName)) {
                AbsEngine engine = createEngine(desc);
                return engine.getEngineVersion();
            }
        }
        return null;
    }

    /**
     * Instantiates the engine class through its constructor taking an EngineDesc. Returns null
     * when the descriptor has no engine class, and turns any reflection failure into a
     * RuntimeException.
     */
    private static AbsEngine createEngine(EngineDesc desc) {
        AbsEngine engine = null;
        if (desc.engineClass != null) {
            try {
                engine = desc.engineClass.getConstructor(new Class<?>[]{EngineDesc.class}).newInstance(new Object[]{desc});
            } catch (java.lang.InstantiationException e) {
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

    /**
     * Collects every engine whose preference key is enabled, in EngineDesc order; the task
     * receives the paths later, in startScan.
     */
    private AntiVirusTask createEnableTask(String[] paths, IVirusObserver observer, boolean clearCache) {

        LogUtils.log("d", TAG, "startScan before new task");
        List<String> engineName = new ArrayList<String>();
        SharedPreferenceUtil sp = SharedPreferenceUtil.getInstance();
        for (EngineDesc desc : EngineDesc.values()) {
            if (sp.loadBoolean(desc.spEnableKey)) {
                engineName.add(desc.name);
            }
        }

        return new AntiVirusTask(observer, engineName);
    }

    public int startScan(String[] paths, IVirusObserver cb, boolean needCloudScan, int scanType) {
        PermssionUtil.grantPermission(GuardApplication.application);
        // Refused with -1 before any task is registered when no paths are given or MAX_TASK_SIZE
        // tasks are live.
        if ((paths == null) || (taskNum >= MAX_TASK_SIZE) || (paths.length == 0)) {
            return -1;
        }
        boolean clearCache = (scanType == SCAN_TYPE_REBUILD_CACHE);
        AntiVirusTask task = createEnableTask(paths, cb, clearCache);

        LogUtils.log("d", TAG, "after create new task");
        // Returns the new task's id. Paths missing on disk are dropped inside the task; if none
        // remain, the observer gets onScanStart followed at once by an empty onScanFinish.
        return task.startScan(paths, needCloudScan, scanType);
    }

    /**
     * Unknown or already finished ids are ignored.
     */
    public void cancelScan(int taskId) {
        AntiVirusTask task = getTaskById(taskId);
        if (task != null) {
            task.cancelScan();
        }
    }

    public int checkUpdate() {
        return -1;
    }

    public void cancelUpdate(int taskId) {
        LogUtils.log("d", TAG, "cancle update : " + taskId);
        AntiVirusTask task = getTaskById(taskId);
        if (task != null) {
            task.cancelUpdate();
        }
    }

    /**
     * Unlike startScan, engines come from the given names rather than the enabled preferences, and
     * the refusal checks run only after the task is registered; -1 means refused.
     */
    public int update(IVirusObserver observer, String[] engineNames) {
        PermssionUtil.grantPermission(GuardApplication.application);
        LogUtils.log("d", TAG, "update before new task");
        List<String> engineName = new ArrayList<String>();
        for (String name : engineNames) {
            engineName.add(name);
        }
        AntiVirusTask task = new AntiVirusTask(observer, engineName);
        return task.update();
    }

    public String[] getEngineList() {
        // Sized by EngineDesc.engineNum, which has to be at least the number of descriptors for
        // the fill below to fit.
        String[] engines = new String[EngineDesc.engineNum];
        int index = 0;

        //TODO 如何区分国行版本和国际版本
        for (EngineDesc engineDesc : EngineDesc.values()) {
            engines[index++] = engineDesc.name;
        }
        return engines;
    }

    /**
     * False both for a disabled engine and for a name that matches no descriptor.
     */
    public boolean getEngineEnable(String engineName) {
        for (EngineDesc engineDesc : EngineDesc.values()) {
            if (engineDesc.name.equals(engineName)) {
                return SharedPreferenceUtil.getInstance().loadBoolean(engineDesc.spEnableKey);
            }
        }
        return false;
    }

    /**
     * A name that matches no descriptor changes nothing.
     */
    public void setEngineEnable(String engineName, boolean enable) {
        for (EngineDesc engineDesc : EngineDesc.values()) {
            if (engineDesc.name.equals(engineName)) {
                SharedPreferenceUtil.getInstance().save(engineDesc.spEnableKey, enable);
            }
        }
    }

    /**
     * Returns the localized display name from the descriptor's string resource, or null for an
     * unknown name.
     */
    public String getEngineName(String engineName) {
        for (EngineDesc engineDesc : EngineDesc.values()) {
            if (engineDesc.name.equals(engineName)) {
                return GuardApplication.application.getString(engineDesc.stringId);
            }
        }
        return null;
    }

    public boolean isSupportCloudScan(String engineName) {
        for (EngineDesc engineDesc : EngineDesc.values()) {
            if (engineDesc.name.equals(engineName)) {
                return engineDesc.isSupportCloundScan;
            }
        }
        return false;
    }

    //同步场景:1.getTaskById(taskId) 2.addNewTask（新建task）3.removeTaskById(移除无效task)
    private AntiVirusTask getTaskById(int taskId) {
        // Returns null for ids not in the registry.
        synchronized (taskList) {
            if (taskList.containsKey(taskId)) {
                return taskList.get(taskId);
            }
            return null;
        }
    }

    //循环查找未被占用的id值
    private int addNewTask(AntiVirusTask antiVirusTask) {
        LogUtils.log("d", TAG, "addNewTask");
        synchronized (taskList) {
            // Probes upward from taskNum for a free id, wrapping to 0 once it passes MAX_ID_SIZE.
            // With taskNum 2 and ids 2 and 3 taken, id 4 is returned. With taskNum 100 and id 100
            // taken, 101 exceeds the bound so 0 is tried next. The loop ends once a free id in
            // 0..100 is found.
            int taskId = taskNum;
            while (taskList.containsKey(taskId)) {
                if (++taskId > MAX_ID_SIZE) {
                    taskId = 0;
                }
            }
            taskList.put(taskId, antiVirusTask);
            ++taskNum;
            LogUtils.log("d", TAG, "addNewTask");
            return taskId;
        }
    }

    private int removeTaskById(int taskId) {
        LogUtils.log("d", TAG, "removeTaskById id: " + taskId);
        synchronized (taskList) {
            // Only a registered id lowers taskNum, so removing the same id twice, as cancel paths
            // and late callbacks can do, counts once; returns the id or -1.
            if (taskList.containsKey(taskId)) {
                --taskNum;
                LogUtils.log("d", TAG, "remove id: " + taskId);
                taskList.remove(taskId);
                return taskId;
            } else {
                return -1;
            }
        }
    }
}
