/*
 * One worker thread, so queued description fetches run one at a time, in order.
 */
package com.cyroza.engine.antivirus.info;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ExecutorHolder {
	static final ExecutorService executor = Executors.newFixedThreadPool(1);
}
