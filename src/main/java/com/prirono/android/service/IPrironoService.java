package com.prirono.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Asks the service to start the Prirono client; the port and any shutdown are reported through the callbacks.
 * The service runs in the app process, so the Stub is only ever used locally.
 */
public interface IPrironoService extends IInterface {

	public void startPrironoClient(ISetPortCallback cb, IErrorCallback errCb) throws RemoteException;

	public static abstract class Stub extends Binder implements IPrironoService {
		private static final String DESCRIPTOR = "com.prirono.android.service.IPrironoService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local interface behind the binder, or null if there is none.
		 */
		public static IPrironoService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPrironoService) {
				return (IPrironoService) iin;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
