/*
 * Gives the default engine a final public type and passes its Context straight to DefaultEngine.
 */
package com.cyroza.engine.antivirus;

import android.content.Context;

import com.cyroza.engine.antivirus.update.DefaultEngine;

/**
 * All behaviour comes unchanged from DefaultEngine.
 */
public final class ScanProvider extends DefaultEngine {
	public ScanProvider(Context context) {
		super(context);
	}
}
