package com.prirono.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Told when the Prirono client has shut down.
 * The service runs in the app process, so the Stub is only ever used locally.
 */
public interface IErrorCallback extends IInterface {

	public void didShutdown() throws RemoteException;

	public static abstract class Stub extends Binder implements IErrorCallback {
		private static final String DESCRIPTOR = "com.prirono.android.service.IErrorCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local interface behind the binder, or null if there is none.
		 */
		public static IErrorCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IErrorCallback) {
				return (IErrorCallback) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
