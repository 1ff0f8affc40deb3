package com.prirono.android.service;

import android.util.Log;

import prirono.client.android.OctoLogMessageReceiver;

/**
 * Debug version of the service: same behaviour, but its log messages go to logcat.
 */
public class StreamServiceDebug extends StreamService {
	private static final OctoLogMessageReceiver LOGCAT_LOGGER = new OctoLogMessageReceiver() {

		@Override
		public void log(String logTag, String msg) {
			Log.d(logTag, msg);
		}
	};

	@Override
	protected OctoLogMessageReceiver getLogger() {
		return LOGCAT_LOGGER;
	}
}
