/*
 * Wraps a TrafficCorrectionManager obtained from ManagerCreator and turns its lists and results
 * into DataCursor objects whose columns are named by ColumnNames. The province, city, operator and
 * brand lookups each build a two-column code/name cursor. setConfig, updateSMSTemplate and
 * getResult each run their manager call on a new thread, join it, and pass the outcome back
 * through an instance field. updateSMSTemplate calls setConfig first. It also reads back the
 * message that getResult saved in SharedPreferenceUtil, so a template update depends on an earlier
 * getResult call.
 */
package com.miui.guardprovider;

import android.database.Cursor;
import android.util.Log;

import com.tencent.tmsecure.common.ManagerCreator;
import com.tencent.tmsecure.module.network.CodeName;
import com.tencent.tmsecure.module.network.CorrectionDataInfo;
import com.tencent.tmsecure.module.network.TrafficCorrectionConfig;
import com.tencent.tmsecure.module.network.TrafficCorrectionManager;
import com.tencent.tmsecure.module.network.TrafficCorrectionResult;

import java.util.ArrayList;

public class TrafficCorrectionHandler {

    private static final String TAG = "TrafficCorrectionHandler";
    /**
     * These strings are both cursor column names and SharedPreferenceUtil keys (Address, Message).
     * They are static but not final, so any reassignment changes every later cursor and the stored
     * key lookups.
     */
    public static class ColumnNames {
        public static String Code = "code";
        public static String Name = "name";
        
        public static String Address = "address";
        public static String Message = "message";
        
        public static String Used = "used";
        public static String Left = "left";
    }
    
    private TrafficCorrectionManager mTrafficMgr;
    /**
     * Each of these is written on a worker thread and read by the caller after join(). The join
     * makes the worker's write visible to the caller.
     */
    private int mSetConfigResult;
    private int mUpdateSMSTemplateResult;
    private int mGetResultResult;
    /**
     * Replaced with a new object on every getResult call and filled in place by
     * getCorrectionResult.
     */
    private TrafficCorrectionResult mResult;
    
    public TrafficCorrectionHandler() {
        mTrafficMgr = ManagerCreator.getManager(TrafficCorrectionManager.class);
    }
    
    public Cursor getProvinces() {
        ArrayList<CodeName> provinces = mTrafficMgr.getAllProvinces();
        // One row per CodeName, with code in column 0 and name in column 1. An empty list gives a
        // cursor with no rows.
        DataCursor cursor = new DataCursor(ColumnNames.Code, ColumnNames.Name);
        for (CodeName item : provinces) {
            DataCursor.DataEntry codeEntry = new DataCursor.DataEntry(item.mCode);
            DataCursor.DataEntry nameEntry = new DataCursor.DataEntry(item.mName);
            DataCursor.DataRow row = new DataCursor.DataRow(codeEntry, nameEntry);
            cursor.addRow(row);
        }
        // Each DataEntry already holds the string reference, so clearing the manager's list after
        // copying leaves the cursor's rows intact.
        provinces.clear();
        
        return cursor;
    }
    
    public Cursor getCities(String provinceId) {
        // Same layout as getProvinces, limited to the cities the manager returns for provinceId.
        ArrayList<CodeName> cities = mTrafficMgr.getCities(provinceId);
        DataCursor cursor = new DataCursor(ColumnNames.Code, ColumnNames.Name);
        for (CodeName item : cities) {
            DataCursor.DataEntry codeEntry = new DataCursor.DataEntry(item.mCode);
            DataCursor.DataEntry nameEntry = new DataCursor.DataEntry(item.mName);
            DataCursor.DataRow row = new DataCursor.DataRow(codeEntry, nameEntry);
            cursor.addRow(row);
        }
        cities.clear();
        
        return cursor;
    }
    
    public Cursor getOperators() {
        ArrayList<CodeName> operators = mTrafficMgr.getCarries();
        DataCursor cursor = new DataCursor(ColumnNames.Code, ColumnNames.Name);
        for (CodeName item : operators) {
            DataCursor.DataEntry codeEntry = new DataCursor.DataEntry(item.mCode);
            DataCursor.DataEntry nameEntry = new DataCursor.DataEntry(item.mName);
            DataCursor.DataRow row = new DataCursor.DataRow(codeEntry, nameEntry);
            cursor.addRow(row);
        }
        operators.clear();
        
        return cursor;
    }
    
    public Cursor getBrands(String operatorId) {
        // Same code/name layout, listing the brands the manager returns for operatorId.
        ArrayList<CodeName> brands = mTrafficMgr.getBrands(operatorId);
        DataCursor cursor = new DataCursor(ColumnNames.Code, ColumnNames.Name);
        for (CodeName item : brands) {
            DataCursor.DataEntry codeEntry = new DataCursor.DataEntry(item.mCode);
            DataCursor.DataEntry nameEntry = new DataCursor.DataEntry(item.mName);
            DataCursor.DataRow row = new DataCursor.DataRow(codeEntry, nameEntry);
            cursor.addRow(row);
        }
        brands.clear();
        
        return cursor;
    }
    
    public int updateSMSTemplate(final String provinceId, final String cityId, final String operatorId, final String brandId) {
        // The config is applied and its thread joined before startCorrection runs, so the
        // correction uses these four ids. setConfig's return code is not checked here.
        setConfig(provinceId, cityId, operatorId, brandId);
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
                ArrayList<CorrectionDataInfo> infoList = new ArrayList<CorrectionDataInfo>();
                // startCorrection fills infoList in place. A return of 0 is treated as success
                // everywhere in this class.
                final int ret = mTrafficMgr.startCorrection(infoList);
                // A failed correction, or one with no entries, updates no template.
                mUpdateSMSTemplateResult = ret != 0 ? ret : -1;
                // Only the first entry's address is used. The template text is the message that
                // getResult last saved under ColumnNames.Message.
                if(ret == 0 && infoList.size() > 0) {
                	String smsContent = SharedPreferenceUtil.getInstance().loadString(ColumnNames.Message);
                    mUpdateSMSTemplateResult = mTrafficMgr.updateSmsCorrectData(infoList.get(0).getAddress(), smsContent);
                    Log.i(TAG,String.format("LRL updateSMSTemplate code:%d", mUpdateSMSTemplateResult));
                }
                    
            }
        });
        
        thread.start();
        try {
            // Blocks the caller until the worker ends. If the join is interrupted, the field's
            // current value is returned, which may come from an earlier call.
            thread.join();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return mUpdateSMSTemplateResult;
    }
    
    public Cursor getSMSTemplate(String provinceId, String cityId, String operatorId, String brandId) {
        return null;
    }
    
    public int setConfig(final String provinceId, final String cityId, final String operatorId, final String brandId) {
    	Log.i(TAG, String.format("LRL setConfig String provinceId:%s, String cityId:%s, String operatorId:%s, String brandId:%s", provinceId, cityId, operatorId, brandId));
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {       	
                // The four ids are packed into a TrafficCorrectionConfig. The manager's return
                // code becomes this method's result.
                mSetConfigResult = mTrafficMgr.setConfig(new TrafficCorrectionConfig(provinceId, cityId, operatorId, brandId));
                Log.i(TAG, String.format("LRL setConfig code:%d", mSetConfigResult));
            }
        });
        
        thread.start();
        try {
            thread.join();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        return mSetConfigResult;
    }
    
    public Cursor getInstructions() {
        ArrayList<CorrectionDataInfo> infoList = new ArrayList<CorrectionDataInfo>();
        DataCursor cursor = null;
        // Unlike the other correction calls, this one runs on the calling thread.
        final int ret = mTrafficMgr.startCorrection(infoList);
        // A nonzero code returns null rather than an empty cursor, so callers must check for null.
        if(ret == 0) {
            cursor = new DataCursor(ColumnNames.Address, ColumnNames.Message);
            int index = 0;
            for(CorrectionDataInfo info : infoList) {
                // The running index keeps each address unique when several instructions share one
                // address. Example: two entries for address X become "X#0" and "X#1".
                String address = String.format("%s#%d", info.getAddress(), index++);
                String message = info.getMessage();
                
                DataCursor.DataEntry addressEntry = new DataCursor.DataEntry(address);
                DataCursor.DataEntry messageEntry = new DataCursor.DataEntry(message);
                
                DataCursor.DataRow row = new DataCursor.DataRow(addressEntry, messageEntry);
                cursor.addRow(row);
            }
        }
        
        return cursor;
    }
    
    public Cursor getResult(final String number, final String returnedSMS) {
    	// Both values are saved before the query runs, so they are kept even when
    	// getCorrectionResult fails. updateSMSTemplate later reads the message back.
    	SharedPreferenceUtil.getInstance().save(ColumnNames.Address, number);
    	SharedPreferenceUtil.getInstance().save(ColumnNames.Message, returnedSMS);
    	Log.i(TAG, String.format("LRL  getResult number:%s, returnedSMS:%s", number,returnedSMS));
        mResult = new TrafficCorrectionResult();
        Thread thread = new Thread(new Runnable() {
            
            @Override
            public void run() {
            	mGetResultResult = mTrafficMgr.getCorrectionResult(mResult, number, returnedSMS);
            }
        });
        
        thread.start();
        try {
            thread.join();
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        DataCursor cursor = null;
        // On success, the cursor holds exactly one row with mUsedTrafficInKb and mLeftTrafficInKb.
        // Any nonzero code returns null.
        if (mGetResultResult == 0) {
            cursor = new DataCursor(ColumnNames.Used, ColumnNames.Left);
            DataCursor.DataEntry usedEntry = new DataCursor.DataEntry(mResult.mUsedTrafficInKb);
            DataCursor.DataEntry leftEntry = new DataCursor.DataEntry(mResult.mLeftTrafficInKb);
            DataCursor.DataRow row = new DataCursor.DataRow(usedEntry, leftEntry);
            cursor.addRow(row);
        }
        
        return cursor;
    }
}
