/*
 * Callback interface through which a bound port number is delivered.
 */
package com.prirono.android.client;

public interface PrironoPortListener {
	public void onPortBound(int port);
}
