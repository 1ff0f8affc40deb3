package com.prirono.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.util.ArrayList;

import prirono.client.android.dalvik.NetworkEventListener;
import prirono.client.android.dalvik.NetworkStatus;
import prirono.client.android.dalvik.NetworkStatusService;

/**
 * Follows the Android connectivity broadcasts and tells the client's sessions of each change.
 * Broadcasts are received on the given handler's thread; listeners may be added and removed from
 * any thread.
 */
public class NetworkConnectivityListener implements NetworkStatusService {
	private final Handler handler;
	private final ArrayList<NetworkEventListener> listeners = new ArrayList<NetworkEventListener>();
	private Context context;
	private NetworkStatus status;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			NetworkStatus newStatus = readStatus(ctx);
			NetworkEventListener[] current;
			synchronized (listeners) {
				status = newStatus;
				current = listeners.toArray(new NetworkEventListener[listeners.size()]);
			}
			for (NetworkEventListener listener : current) {
				listener.newStatus(newStatus);
			}
		}
	};

	public NetworkConnectivityListener(Handler handler) {
		this.handler = handler;
	}

	public void startListening(Context ctx) {
		synchronized (listeners) {
			context = ctx;
			status = readStatus(ctx);
		}
		ctx.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, handler);
	}

	public void stopListeningMT() {
		Context ctx;
		synchronized (listeners) {
			ctx = context;
			context = null;
			listeners.clear();
		}
		if (ctx != null) {
			ctx.unregisterReceiver(receiver);
		}
	}

	@Override
	public NetworkStatus getNetworkStatus() {
		synchronized (listeners) {
			return status;
		}
	}

	@Override
	public void addListener(NetworkEventListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void removeListener(NetworkEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Reads the active network; without one the state is DISCONNECTED and the type NONE.
	 */
	private static NetworkStatus readStatus(Context ctx) {
		NetworkInfo info = null;
		if (ctx != null) {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				info = cm.getActiveNetworkInfo();
			}
		}
		if (info == null) {
			return new NetworkStatus(NetworkInfo.State.DISCONNECTED.name(),
					NetworkInfo.DetailedState.DISCONNECTED.name(), "NONE", "");
		}
		return new NetworkStatus(info.getState().name(), info.getDetailedState().name(),
				info.getTypeName(), info.getSubtypeName());
	}
}
