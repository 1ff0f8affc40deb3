package com.prirono.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Receives the OSA port of the running Prirono client.
 * The service runs in the app process, so the Stub is only ever used locally.
 */
public interface ISetPortCallback extends IInterface {

	public void setPort(int port) throws RemoteException;

	public static abstract class Stub extends Binder implements ISetPortCallback {
		private static final String DESCRIPTOR = "com.prirono.android.service.ISetPortCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local interface behind the binder, or null if there is none.
		 */
		public static ISetPortCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof ISetPortCallback) {
				return (ISetPortCallback) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
