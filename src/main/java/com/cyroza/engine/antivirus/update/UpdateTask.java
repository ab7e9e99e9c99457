/*
 * Holds the mutable per-run plan that `EngineUpdater.buildTask` fills from the two update configs
 * and `performUpdate` reads, namely the URL, MD5, version, temp path and size for the engine and
 * for the signature library.
 */
package com.cyroza.engine.antivirus.update;

final class UpdateTask {
	
	public String engineUrl;
	public String engineChecksum;
	public String engineVersion;
	public String engineTempPath;
	public boolean engineNeeded;
	public long engineSize;
	public String siglibUrl;
	public String siglibChecksum;
	public String siglibVersion;
	public String siglibTempPath;
	public String siglibFileType;
	public boolean siglibNeeded;
	public long siglibSize;
	final EngineUpdater owner;
  
	/**
	 * Both `needed` flags start as true and sizes start at 0; `buildTask` overwrites the flags
	 * from the configs.
	 */
	UpdateTask(EngineUpdater owner) { 
		this.owner = owner;
		this.engineUrl = null;
		this.engineChecksum = null;
		this.engineVersion = null;
		this.engineTempPath = null;
		this.engineNeeded = true;

		this.siglibUrl = null;
		this.siglibChecksum = null;
		this.siglibVersion = null;
		this.siglibTempPath = null;
		this.siglibFileType = null;
		this.siglibNeeded = true;
	}
}
