/*
 * Wraps a security SDK to judge and report SMS messages, scan APK files for viruses and update the
 * virus database. The constructor first extracts the .so entries of the app's own APK into an
 * app_libs folder and only then initializes the SDK and fetches its three managers. The scan
 * methods map the scanner's numeric type to the RET_* codes and return it as an int or as rows of
 * a DataCursor. reportSms and updateVirusDatabase do their work on a new thread and join it, and
 * they pass results back through the fields mReturn, mState and mCheckResult.
 */
package com.miui.guardprovider;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.tencent.tmsecure.common.ManagerCreator;
import com.tencent.tmsecure.common.TMSApplication;
import com.tencent.tmsecure.module.aresengine.AresEngineManager;
import com.tencent.tmsecure.module.aresengine.IIntelligentSmsChecker;
import com.tencent.tmsecure.module.aresengine.SmsEntity;
import com.tencent.tmsecure.module.qscanner.QScanResultEntity;
import com.tencent.tmsecure.module.qscanner.QScannerManager;
import com.tencent.tmsecure.module.update.CheckResult;
import com.tencent.tmsecure.module.update.ICheckListener;
import com.tencent.tmsecure.module.update.IUpdateListener;
import com.tencent.tmsecure.module.update.UpdateInfo;
import com.tencent.tmsecure.module.update.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FunctionHandler {
	/**
	 * The codes come in groups that reuse values: 1 means success, a normal SMS or no virus,
	 * depending on which method returned it.
	 */
	public static final int RET_SUCCEED			= 1 ;
	public static final int RET_FAILED			= 0 ;
	public static final int RET_NORMAL_SMS		= 1 ;
	public static final int RET_WASTE_SMS		= 2 ;
	public static final int RET_NOT_VIRUS		= 1 ;
	public static final int RET_IS_VIRUS		= 2 ;
	public static final int RET_MAYBE_VIRUS		= 3 ;
	public static final int RET_UNKNOWN_VIRUS	= 4 ;
	public static final int RET_NOT_OFFICAL		= 5 ;
	/**
	 * Set by the SDK listener callbacks and read by the update thread between steps; it starts as
	 * STATE_OK and is not reset before each update.
	 */
	private static final int STATE_OK     = 1;
	private static final int STATE_ERROR  = 0;
    /**
     * Column names for the cursors built by getVirusScanInfo; only the array overload adds the
     * package_name column.
     */
    public static class ColumnNames{
    	public static String VIRUS_TYPE			= "app_type" ;
    	public static String VIRUS_DESCRIPTION 	= "virus_description" ;
    	public static String VIRUS_ADVICE			= "solve_advice" ;
    	public static String VIRUS_NAME			= "virus_name" ;
    	public static String VIRUS_PACKAGE_NAME   = "package_name";
    }
    
	/**
	 * One SmsEntity reused by every reportSms call, which overwrites its body and number each
	 * time.
	 */
	SmsEntity   mReportSms  ;
	CheckResult mCheckResult;
	/**
	 * Carries the worker thread's result out to the caller; -1 means the worker has not stored a
	 * result yet.
	 */
	int         mReturn     ;
	int			mState      ;
	private Context                 mContext   ;
	private AresEngineManager       mAresEngine;
	private QScannerManager         mScanner   ;
	private UpdateManager           mUpdater   ;
	
	public static String TAG = "FunctionHandler";

	/**
	 * The .so copy runs before TMSApplication.init, so the libraries are already in app_libs when
	 * the SDK is initialized.
	 */
	public FunctionHandler(Context context){
		this.mContext = context;
		this.doCopyOperation();
		TMSApplication.init(context, SecureService.class);
		this.mAresEngine = ManagerCreator.getManager(AresEngineManager.class);
		mScanner = ManagerCreator.getManager(QScannerManager.class);
		mUpdater = ManagerCreator.getManager(UpdateManager.class);
		mReportSms = new SmsEntity();
		this.mState = STATE_OK;
	}
	
	/**
	 * A null number or body becomes an empty string and the name is always empty; the result is
	 * RET_WASTE_SMS when the checker says the message should be blocked, else RET_NORMAL_SMS.
	 */
	public int getSMSJudgeResult(String number, String messageContent){
		int res;
		SmsEntity sms = new SmsEntity();
		sms.name = "";
		sms.phonenum = (number == null ? "" : number);
		sms.body = (messageContent == null ? "" : messageContent);
		IIntelligentSmsChecker.CheckResult checkresult = mAresEngine.getIntelligentSmsChecker().check(sms);
		if(IIntelligentSmsChecker.CheckResult.shouldBeBlockedOrNot(checkresult)){
			res = RET_WASTE_SMS;
		}else{
			res = RET_NORMAL_SMS;
		}
		return res;
	}

	/**
	 * Blocks until the report thread ends and returns 1 or 0; if the join is interrupted, the
	 * caller can get -1 while the thread is still running.
	 */
	public int reportSms(String number, String messageContent){
		this.mReportSms.body     = messageContent;
		this.mReportSms.phonenum = number;
		this.mReturn             = -1;
		
		Thread reportThread = new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<SmsEntity> al = new ArrayList<SmsEntity>(4);
				al.add(mReportSms);
				boolean result = mAresEngine.reportSms(al);
				mReturn        = result ? 1 : 0;
			}
		});
		
		reportThread.start();
		try {
			reportThread.join();
		} catch (InterruptedException e) {
			Log.i(TAG,"reportSms|join|errMsg=" + e.getMessage());
			e.printStackTrace();
		}
		return mReturn;
	}

	/**
	 * Returns null for a null path, an empty scan result or any exception, and otherwise a one-row
	 * cursor with the four columns.
	 */
	public Cursor getVirusScanInfo(String path, boolean enCloudScan) {
		DataCursor cursor = null;
		if(path == null){
			return cursor;
		}
		QScanResultEntity temp = null;
		try{  
			ArrayList<String> pathlist = new ArrayList<String>(2);
			pathlist.add(path);
			ArrayList<QScanResultEntity> result = mScanner.scanApks(pathlist, null, enCloudScan);
			// A null list from scanApks throws here, and the catch below turns that into a null
			// return.
			if(result.size() > 0){
				temp = result.get(0);
			}
			if(temp == null){
				return cursor;
			}
		}catch(Exception e){
			return null;
		}
		// map the scanner's result type to the RET_* codes
		int type = RET_UNKNOWN_VIRUS;
		// Example: scanner type 3 gives RET_IS_VIRUS (2), type 8 gives RET_NOT_OFFICAL (5), and an
		// unlisted type such as 4 gives RET_UNKNOWN_VIRUS (4).
		switch(temp.type){
			case 0:
				type = RET_UNKNOWN_VIRUS ;	break;
			case 1:
				type = RET_NOT_VIRUS ;		break;
			case 2:
				type = RET_MAYBE_VIRUS ;	break;
			case 3:
				type = RET_IS_VIRUS ;		break;
			case 8:
				type = RET_NOT_OFFICAL; 	break;
			default:
				type = RET_UNKNOWN_VIRUS ;	break;	
		}
		int advice  = temp.advice; 
		String discription = temp.discription;
		String name = temp.name;
		cursor = new DataCursor(ColumnNames.VIRUS_TYPE,
				      			ColumnNames.VIRUS_DESCRIPTION,
				      			ColumnNames.VIRUS_ADVICE,
				      			ColumnNames.VIRUS_NAME);
		cursor.addRow(new DataCursor.DataRow(  new DataCursor.DataEntry(type),
									new DataCursor.DataEntry(discription),
									new DataCursor.DataEntry(advice),
									new DataCursor.DataEntry(name)));
		return cursor;
	}
	
	/**
	 * Cancels whatever scan the shared scanner manager is running, which may belong to any of the
	 * scan methods.
	 */
	public void stopCurrentScan(){
		mScanner.cancelScan();
	}
	
	/**
	 * Always scans with the cloud enabled and adds one row per result; an empty result gives a
	 * cursor with no rows, while a null list, a null array or an exception gives null.
	 */
	public Cursor getVirusScanInfo(String[] packagelist) {
		DataCursor cursor = null;
		ArrayList<QScanResultEntity> result =  new ArrayList<QScanResultEntity>();
		if(packagelist == null){
			return cursor;
		}
		try{  
			ArrayList<String> pathlist = new ArrayList<String>();
			for(String s : packagelist){
				pathlist.add(s);
			}
			result = mScanner.scanApks(pathlist, null, true);
			if(result == null){
				return cursor;
			}
		}catch(Exception e){
			return null;
		}
		int type = RET_UNKNOWN_VIRUS;
		cursor = new DataCursor(ColumnNames.VIRUS_TYPE,
	      			ColumnNames.VIRUS_DESCRIPTION,
	      			ColumnNames.VIRUS_ADVICE,
	      			ColumnNames.VIRUS_NAME,
	      			ColumnNames.VIRUS_PACKAGE_NAME);
		// type is assigned on every pass, so each row's type comes only from its own result.
		for(QScanResultEntity q : result ){
			switch(q.type){
				case 0:
					type = RET_UNKNOWN_VIRUS ;	break;
				case 1:
					type = RET_NOT_VIRUS ;		break;
				case 2:
					type = RET_MAYBE_VIRUS ;	break;
				case 3:
					type = RET_IS_VIRUS ;		break;
				case 8:
					type = RET_NOT_OFFICAL; 	break;
				default:
					type = RET_UNKNOWN_VIRUS ;	break;	
			}
			int advice  = q.advice; 
			String discription = q.discription;
			String name = q.name;
			String packageName = q.packageName;
			cursor.addRow(new DataCursor.DataRow(  new DataCursor.DataEntry(type),
										new DataCursor.DataEntry(discription),
										new DataCursor.DataEntry(advice),
										new DataCursor.DataEntry(name),
										new DataCursor.DataEntry(packageName)));
		}
		return cursor;
	}
	
	/*
	 * path: full path of the apk file
	 */
	public int getVirusResult(String path, boolean enCloudScan) {
		// Returns -1 for a null path or an empty scan result; exceptions from scanApks are not
		// caught here and reach the caller.
		int res = -1;
		if(path == null){
			return res;
		}
		ArrayList<String> pathlist = new ArrayList<String>(2);
		pathlist.add(path);
		ArrayList<QScanResultEntity> result = mScanner.scanApks(pathlist, null, enCloudScan);
		if(result.size() > 0){
			switch(result.get(0).type){
			case 0:
				res = RET_UNKNOWN_VIRUS ;	break;
			case 1:
				res = RET_NOT_VIRUS ;		break;
			case 2:
				res = RET_MAYBE_VIRUS ;		break;
			case 3:
				res = RET_IS_VIRUS ;		break;
			case 8:
				res = RET_NOT_OFFICAL ;	break;
			default:
				res = RET_UNKNOWN_VIRUS ;	
			}
		}
		return res;
	}
	
	/**
	 * Clears the previous check result, then blocks until the worker has run the check and the
	 * update; it returns RET_SUCCEED or RET_FAILED, or -1 if the join is interrupted first.
	 */
	public int updateVirusDatabase(){
		this.mCheckResult = null;
		this.mReturn      = -1;
		
		Thread updateThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				doVirusUpdateCheck();
				// mState is read as soon as check returns, so it holds whatever the check
				// callbacks have set by then.
				if(mState != STATE_OK){
					mReturn = RET_FAILED;
				}else{
					// If the check found nothing to update, doVirusUpdate returns at once, mState
					// stays STATE_OK and the result is RET_SUCCEED.
					doVirusUpdate();
					if(mState != STATE_OK){
						mReturn = RET_FAILED;
					}else{
						mReturn = RET_SUCCEED;
					}
				}
			}
		});
		
		updateThread.start();
		try {
			updateThread.join();
		} catch (InterruptedException e) {
			Log.i(TAG,"updateVirusDatabase|join|errMsg=" + e.getMessage());
			e.printStackTrace();
		}
		
		return this.mReturn;
	}
	
	private void doVirusUpdateCheck(){
		// 12: update check for the virus database
		this.mUpdater.check(12,new ICheckListener() {
			
			@Override
			public void onCheckStarted() {
				Log.i(TAG,"doVirusUpdateCheck|onCheckStarted");
			}
			
			@Override
			public void onCheckFinished(CheckResult result) {
				// A finished check with a null result fails; a non-null one sets STATE_OK even if
				// an error event came before it.
				if(result == null){
					mState = STATE_ERROR;
				}else{
					mState = STATE_OK   ;
				}
				mCheckResult = result;
				String result_str = (result != null ? result.toString() : "null");
				Log.i(TAG,"doVirusUpdateCheck|onCheckFinished|result=" + result_str);
			}
			
			@Override
			public void onCheckEvent(int errcode) {
				mState = STATE_ERROR;
				Log.i(TAG,"doVirusUpdateCheck|onCheckEvent|errCode=" + errcode);
			}
			
			@Override
			public void onCheckCanceled() {
				// A cancel leaves mState as it was.
				Log.i(TAG,"doVirusUpdateCheck|onCheckCanceled");
			}
		});
	}
	
	private void doVirusUpdate(){
		// A null or empty update list skips the update and leaves mState unchanged.
		if(mCheckResult == null || mCheckResult.mUpdateInfoList == null){
			return;
		}
		if(mCheckResult.mUpdateInfoList.size() <= 0){
			return;
		}
		this.mUpdater.update(mCheckResult.mUpdateInfoList, new IUpdateListener() {
			
			@Override
			public void onUpdateStarted() {
				Log.i(TAG,"doVirusUpdate|onUpdateStarted");
			}
			
			@Override
			public void onProgressChanged(UpdateInfo info, int progress) {
				//do nothing;
			}
			
			@Override
			public void onUpdateFinished() {
				// mState keeps what the events set: the check left it STATE_OK, and an error
				// event before the finish still fails the update.
				Log.i(TAG,"doVirusUpdate|onUpdateFinished");
			}
			
			@Override
			public void onUpdateEvent(UpdateInfo info, int errcode) {
				// Any error event marks the whole update as failed when updateVirusDatabase reads
				// mState afterwards.
				mState = STATE_ERROR;
				Log.i(TAG,"doVirusUpdate|onUpdateEvent|" + errcode);
			}
			
			@Override
			public void onUpdateCanceled() {
				Log.i(TAG,"doVirusUpdate|onUpdateCanceled");
			}
		});
	}
	
	private void doCopyOperation(){
		// The target is app_libs under the package's data folder, and the source is the installed
		// APK at publicSourceDir.
		String resDir = "/data/data/" + this.mContext.getPackageName() + "/";
		String libsDir = resDir  + "app_libs/";
		copyZipFilesToAppLibs(this.mContext.getApplicationInfo().publicSourceDir, libsDir);
	}
	
	/**
	 * Reads the APK as a zip and writes each non-directory entry whose name ends in so or SO into
	 * the target folder under its bare file name, so entries with the same file name in different
	 * folders overwrite each other and the last one wins; any exception ends the whole loop.
	 */
	private void copyZipFilesToAppLibs(String apkpath, String targetfolder){
		File file = new File(apkpath);
		if(!file.exists()){
			Log.i(TAG,apkpath+" is invalid path!");
			return;
		}
		File folder = new File(targetfolder);
		if(!folder.exists()){
			folder.mkdirs();
		}
		ZipEntry ze;
		ZipInputStream is;
		try {
			is = new ZipInputStream(new FileInputStream(file));
			while((ze = is.getNextEntry()) != null){
				Log.i(TAG,ze.getName());
				if(ze.isDirectory()){
					continue;
				}
				String fullname = ze.getName();
				// Only the end of the name is checked, with no dot required: "lib/armeabi/libx.so"
				// matches, while ".So" does not.
				Pattern patten = Pattern.compile(".*(so|SO)$");
				Matcher m = patten.matcher(fullname);
				if(!m.matches()){
					continue;
				}
				String name = getFileName(fullname);
				FileOutputStream os = new FileOutputStream(targetfolder+name);
				byte[] data = new byte[2048];
				int  s;				
				// read returns -1 at the end of the current entry, so the loop copies just this
				// entry.
				while((s = is.read(data)) != -1){
					os.write(data, 0, s);
					os.flush();
				}
				os.close();
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text after the last '/', or after the last backslash when there is no '/';
	 * "lib/arm/libx.so" gives "libx.so", and a name with neither separator comes back whole.
	 */
	String getFileName(String fullname){
		int index_sub = fullname.lastIndexOf('/');
		if(index_sub == -1){
			index_sub = fullname.lastIndexOf("\\");
		}
		String name = fullname.substring(index_sub + 1);
		return name;
	}
	
	/**
	 * Copies one file into the target folder under its own file name; it returns false only when
	 * the source does not exist, and an exception during the copy still returns true.
	 */
	private boolean copyFile(String srcdir, String targetfolder){
		boolean result = true;
		File sf = new File(srcdir);
		if(!sf.exists()){
			result = false;
			return result;
		}
		File folder = new File(targetfolder);
		if(!folder.exists()){
			folder.mkdirs();
		}
		int index_sub = srcdir.lastIndexOf('/');
		if(index_sub == -1){
			index_sub = srcdir.lastIndexOf("\\");
		}
		String name = srcdir.substring(index_sub + 1);
		File tf = new File(targetfolder + name);
		
		try {
			if(!tf.exists()){
				tf.createNewFile();
			}
			FileInputStream  is = new FileInputStream(sf);
			// FileOutputStream truncates an existing target, so an older copy is overwritten.
			FileOutputStream os = new FileOutputStream(tf);
			byte buffer[] = new byte[1024];
			int count = 0;
			while((count = is.read(buffer,0,1024)) != -1){
				os.write(buffer, 0, count);
				os.flush();
			}
			os.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
