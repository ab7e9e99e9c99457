/*
 * Adapts the local antivirus library to the AbsEngine contract: init fetches the shared Antivirus
 * singleton and binds it to the context, scans run each path through one Scanner on a background
 * thread, and update pulls new virus records through the same singleton. Every listener callback
 * is posted to the main thread. The volatile mIsScaning flag is shared by the scan loop,
 * cancelScan and the final scan callback, and decides whether a run ends as finished or canceled.
 * The network permission is re-read into mIsEnableConnect by init, checkUpdate and update.
 */
package com.miui.guardprovider.engine.mi;

import com.miui.guardprovider.aidl.VirusInfo;
import com.miui.guardprovider.engine.AbsEngine;
import com.miui.guardprovider.engine.EngineDesc;
import com.miui.guardprovider.engine.mi.antivirus.Sdk;
import com.miui.guardprovider.engine.mi.antivirus.tools.Antivirus;
import com.miui.guardprovider.engine.mi.antivirus.tools.AntivirusInstance;
import com.miui.guardprovider.engine.mi.antivirus.tools.ScanResult;
import com.miui.guardprovider.engine.mi.antivirus.tools.Scanner;
import com.miui.guardprovider.engine.mi.antivirus.tools.ThreatInfo;

import java.util.ArrayList;
import java.util.List;

public class MiEngine extends AbsEngine{
	protected static final int CAN_NOT_CONNECT = 1;
	public static final String MiEngineNmae = "MiEngine";
	private Antivirus mAitivirus;
	private boolean isInited = false;
	/**
	 * Cleared by cancelScan to stop the loop before the next path; the final callback reads it to
	 * choose between finished and canceled.
	 */
	private volatile boolean mIsScaning = false;
	private boolean mIsEnableConnect = false;
	public MiEngine(EngineDesc desc){
		super(desc);
	}

	@Override
	public void scan(List<String> paths, OnVirusEngineScanListener listener) {
		scan(paths, listener, false);
	}

	@Override
	public void scan(List<String> paths, OnVirusEngineScanListener listener,
			boolean cloudScan) {
		if(listener != null){
			postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onScanStarted();
				}
			});
		}
		// Filled on the background thread and read by the posted callbacks; entry i-1 holds the
		// result for the i-th scanned path.
		final List<VirusInfo> infoList = new ArrayList<VirusInfo>();
		runInBackgroud(new Runnable() {
			
			@Override
			public void run() {
				mIsScaning = true;
				final int total = paths.size();
				int finish = 0;
				Scanner scanner = mAitivirus.createScanner();
				for(final String path : paths){
					if(!mIsScaning){
						break;
					}
					// Flag 0 asks the scanner for a local-only scan.
					ScanResult info = scanner.scanApk(path, 0);
					infoList.add(getVirusInfo(info,path));
					finish ++;
					// Copied to a final so each posted callback keeps its own count; for three
					// paths the callbacks see 1, 2 and 3 of total 3.
					final int current = finish;
					if(listener != null){
						postToMainThread(new Runnable() {
							
							@Override
							public void run() {
								listener.onScanProgress(0, current, total, new VirusInfo[]{infoList.get(current - 1)});
							}
						});
					}
				}
				if(listener != null){
					postToMainThread(new Runnable() {
						
						@Override
						public void run() {
							// Still true only if no cancel came during the run; clearing it here
							// marks the run as done.
							if(mIsScaning){
								mIsScaning = false;
								boolean isAuthoritative = true;
								for(VirusInfo virusInfo : infoList){
									if(!virusInfo.isAuthoritative){
										isAuthoritative = false;
										break;
									}
								}
								// Reports true only when at least one path was scanned and every
								// result is authoritative; an empty path list yields false.
								listener.onScanFinished(!infoList.isEmpty()&isAuthoritative);
							}else{
								listener.onScanCanceled();
							}
						}
					});
				}
			}
		});
	}
	private VirusInfo getVirusInfo(ScanResult info,String path){
		VirusInfo mInfo = new VirusInfo();
		if(info != null && info.mThreatInfo != null){
			mInfo.virusDescription = info.mThreatInfo.mDescription;
			mInfo.virusName = info.mThreatInfo.mThreatName;
			mInfo.virusLevel = getMiVirusLevel(info.mThreatInfo.mType);
			mInfo.packageName = info.mThreatInfo.mPackageName;
			// Only threat types 1 to 3 mark the result authoritative; other types, or a null
			// result, leave the flag unset here.
			if(info.mThreatInfo.mType >0 && info.mThreatInfo.mType <= 3){
				mInfo.isAuthoritative = true;
			}
		}
		mInfo.path = path;
		mInfo.engineName = getEngineName();
		return mInfo;
	}
    // Maps the scanner's threat type to a VirusInfo level
    private int getMiVirusLevel(int miType){
    	int result = RET_NOT_VIRUS;
    	switch (miType) {
		case ThreatInfo.TYPE_UNKNOWN:
			result = RET_NOT_VIRUS;
			break;
		case ThreatInfo.TYPE_NONE:
			result = RET_NOT_VIRUS;
			break;
		case ThreatInfo.TYPE_RISK:
			result = RET_MAYBE_VIRUS;
			break;
		case ThreatInfo.TYPE_VIRUS:
			result = RET_IS_VIRUS;
			break;
		// Any unlisted type keeps RET_NOT_VIRUS.
		default:
			break;
		}
    	return result;
    }

	@Override
	public int cloudScan(List<String> paths, OnVirusEngineScanListener listener) {
		// Both branches report CLOUD_SCAN_SUPPORT; the connection flag only picks the cloudScan
		// argument passed on.
		if(mIsEnableConnect){
			scan(paths, listener, true);
		}else{
			scan(paths, listener, false);
		}
		return CLOUD_SCAN_SUPPORT;
	}

	@Override
	public void cancelScan() {
		if(mIsScaning){
			mIsScaning = false;
		}
	}

	@Override
	public void init(OnInitCompleteListener listener) {
		// Refreshes the network flag before the engine is marked ready.
		setEnableConnectNetwork(enableConnectNetwork());	
		mAitivirus = AntivirusInstance.getInstance();
		mAitivirus.init(getContext());
		isInited = true;
		if(listener != null){
			postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onInitComplete(INIT_SUCCESS);
				}
			});
		}
	}

	@Override
	public boolean isNeedInit() {
		return !isInited;
	}

	@Override
	public void release() {
		// isNeedInit now reports true, so init must run again before scan or update use the
		// engine.
		isInited = false;
		mAitivirus = null;
	}

	@Override
	public void clean() {
		// no-op
	}

	@Override
	public void checkUpdate(final OnUpdateCheckListener listener) {
		setEnableConnectNetwork(enableConnectNetwork());
		// Reports 1 when networking is off and 3 when it is on, with 0 as the first argument,
		// without contacting the server.
		if(!mIsEnableConnect){
			postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					if(listener != null)
						listener.onCheckFinished(0, 1);			
				}
			});
		}else{
			postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					if(listener != null)
						listener.onCheckFinished(0, 3);
				}
			});
		}
	}

	@Override
	public void update(final OnUpdateListener listener) {
		setEnableConnectNetwork(enableConnectNetwork());
		if(!mIsEnableConnect){
			postToMainThread(new Runnable() {
				
				@Override
				public void run() {
					if(listener != null)
						listener.onUpdateFinished(UPDATE_TYPE_UPDATE_FAILED, CAN_NOT_CONNECT);					
				}
			});
		}else if(!isUpdating()){
			// Set before scheduling, so a second update() at once sees it.
			setUpdating(true);
			runInBackgroud(new Runnable() {	
				@Override
				public void run() {
					// Requests an incremental update; it runs off the main thread because it makes
					// a network call.
					final boolean isSuccess = mAitivirus.updateAntivirusDb(true);
					if(listener != null){
						postToMainThread(new Runnable() {
							
							@Override
							public void run() {
								// The updating flag is cleared on the main thread just before the
								// listener hears the outcome.
								setUpdating(false);
								listener.onUpdateFinished(isSuccess ? UPDATE_TYPE_SUCCESS : UPDATE_TYPE_UPDATE_FAILED, 0);		
							}
						});
					}else{
						setUpdating(false);
					}
				}
			});
		}
	}

	@Override
	public void stopUpdate() {
		if(isUpdating()){
			setUpdating(false);
		}
	}

	@Override
	public String getEngineVersion() {
		return String.valueOf(Sdk.sVersion);
	}

	@Override
	public void setEnableConnectNetwork(boolean able) {
		mIsEnableConnect = able;
	}

	@Override
	public boolean isSupportCloudScan() {
		return true;
	}


}
