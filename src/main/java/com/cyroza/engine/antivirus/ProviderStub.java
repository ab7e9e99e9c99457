package com.cyroza.engine.antivirus;

import android.content.Context;

import com.cyroza.engine.antivirus.update.DefaultEngine;

/**
 * All behaviour comes unchanged from DefaultEngine.
 */
public final class ProviderStub extends DefaultEngine {
	public ProviderStub(Context context) {
		super(context);
	}
}
