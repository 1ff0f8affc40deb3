/*
 * An Android service that installs and runs the client, publishes the client's port to bound
 * callers, restarts the client when it ends, and stops itself after an idle period. The handler is
 * created in onCreate, and the port and both listener sets are only touched in Runnables posted to
 * it, so binder calls through mBinder are serialized with client callbacks. onCreate schedules
 * stopSelf for 20 seconds later, onBind and onRebind cancel it, and onUnbind clears the listeners
 * and schedules it again for 10 seconds. The completion handler tells error listeners about each
 * shutdown and creates a new client while doRestart is true; onDestroy clears the flag and stops
 * the client.
 */
package com.prirono.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import prirono.client.android.OctoLogMessageReceiver;
import prirono.client.android.dalvik.PrironoClientCreator;
import prirono.client.android.dalvik.PrironoClientIntf;

/**
 * Service must be bound and will stop after a period if no-one is binding.
 */
public class StreamService extends Service {
	private static final String logTag= "OCTOSERVICE";
	private static final String PRIRONO_DIR= "/prirono";

	// how long to wait before shutting down once unbound
	private static final long SHUTDOWN_WAIT= 10000L;

	private static final OctoLogMessageReceiver NULL_LOGGER = new OctoLogMessageReceiver() {

		@Override
		public void log(String logTag, String msg) {
		}
	};

	/**
	 * Callbacks still waiting for, or already given, the port; each one is told again on every
	 * later setPort.
	 */
	private HashSet<ISetPortCallback> portListeners= new HashSet<ISetPortCallback>();
	private HashSet<IErrorCallback> errorListeners= new HashSet<IErrorCallback>();

	/**
	 * Stays 0 until a client reports its port, and addPortListener tests it with port > 0.
	 */
	private int port;
	private String workingDir;
	private PrironoClientIntf octoClient;
	private boolean doRestart;
	private NetworkConnectivityListener nwl;
	private Handler handler;
	/**
	 * Tags the pending stopSelf so that it can be cancelled without removing any other posted
	 * Runnable.
	 */
	private Object shutdownToken= new Object();

	/**
	 * Published port for connection by clients.
	 */
	private void setPort(final int port) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				StreamService.this.port= port;
				for (Iterator<ISetPortCallback> it = portListeners.iterator(); it.hasNext();) {
					ISetPortCallback cb = it.next();
					try {
						cb.setPort(port);
					} catch (RemoteException e) {
						logger.log(logTag, "We tried to setPort but the activity is already dead.");
						// Removing through the iterator drops the dead callback while the other
						// listeners are still notified.
						it.remove();
					}
				}
			}
		});
	}

	private void addPortListener(final ISetPortCallback cb) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// If the port is known, the callback gets it at once and is kept only if that
				// delivery worked; otherwise it is stored and receives the port on the next
				// setPort.
				if (port > 0) {
					try {
						cb.setPort(port);
						portListeners.add(cb);
					} catch (RemoteException e) {
						logger.log(logTag, "We tried to setPort but the activity is already dead.");
					}
				} else {
					portListeners.add(cb);
				}
			}
		});
	}

	private void signalShutdown() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				logger.log(logTag, "Calling didShutdown() on error callbacks.");
				for (Iterator<IErrorCallback> it = errorListeners.iterator(); it.hasNext();) {
					IErrorCallback cb = it.next();
					try {
						cb.didShutdown();
					} catch (RemoteException e) {
						logger.log(logTag, "We tried to send an error but the activity is already dead.");
						it.remove();
					}
				}
			}
		});
	}

	private void addErrorListener(final IErrorCallback cb) {
		// If the client is not running, 'didShutdown' is signalled right away.
		// The handler here will queue this addErrorListener operation. 
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A null client means installation failed in startPrironoClient, so the caller
				// hears didShutdown at once and is not kept.
				if (octoClient == null) {
					try {
						cb.didShutdown();
					} catch (RemoteException e) {
						logger.log(logTag, "We tried to send an error but the activity is already dead.");
					}
				} else {
					errorListeners.add(cb);
				}
			}
		});
	}

	/**
	 * Given to every client that is created, including restarts, so each new port is published
	 * again to the current listeners.
	 */
	private Runnable onOsaPort = new Runnable() {

		@Override
		public void run() {
			setPort(octoClient.getOsaPort());
		}
	};

	@Override
	public void onCreate() {
		// The handler must exist before startPrironoClient, which gives it to
		// NetworkConnectivityListener and uses it for posting.
		handler= new Handler();
		startPrironoClient();
		// Gives the first caller twice the usual wait to bind before the service stops itself.
		scheduleShutdown(2 * SHUTDOWN_WAIT);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		logger.log(logTag, "Destroying Prirono service (" + this + ")");
		// Cleared before the client is stopped so that the completion handler does not create a
		// replacement.
		doRestart= false;
		if (nwl != null) {
			nwl.stopListeningMT();
		}
		if (octoClient != null) {
			octoClient.signalAndStopMT("Destroying Android service");
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		handler.removeCallbacksAndMessages(shutdownToken);
		return mBinder;
	}

	// true forces onRebind to be called
	@Override
	public boolean onUnbind(Intent intent) {
		// Cleared on the handler thread, so registrations posted earlier are processed first and
		// then removed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				portListeners.clear();
				errorListeners.clear();
			}
		});
		scheduleShutdown(SHUTDOWN_WAIT);
		// Returning true makes the next bind go through onRebind, which cancels the shutdown
		// scheduled above.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		handler.removeCallbacksAndMessages(shutdownToken);
	}

	private void scheduleShutdown(long timeout) {
		// Removing first leaves at most one pending stopSelf.
		handler.removeCallbacksAndMessages(shutdownToken);
		handler.postAtTime(new Runnable() {
			@Override
			public void run() {
				stopSelf();
			}
		}, shutdownToken, SystemClock.uptimeMillis() + timeout);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// not a sticky service, must be kept alive exclusively using bindService
		logger.log(logTag,"Starting Prirono service (" + this + ") with id "+startId);
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	private final IPrironoService.Stub mBinder= new IPrironoService.Stub() {
		// Both registrations are posted, so the port listener is handled before the error
		// listener.
		public void startPrironoClient(ISetPortCallback cb, IErrorCallback errCb) throws RemoteException {
			addPortListener(cb);
			addErrorListener(errCb);
		}
	};
	private OctoLogMessageReceiver logger = new OctoLogMessageReceiver() {

		@Override
		public void log(String logTag, String msg) {
			// getLogger is called on each message, so a subclass override takes effect even though
			// this field is initialized in the base class.
			getLogger().log(logTag, msg);
		}
	};

	private void startPrironoClient() {
		logger.log(logTag, "Creating Prirono service");
		// The same files/prirono directory that OctoInstaller fills.
		workingDir= getFilesDir().getAbsolutePath() + PRIRONO_DIR;
		logger.log(logTag, "Installing Prirono client");
		try {
			OctoInstaller.installFromAssets(this);
		} catch (IOException e) {
			logger.log(logTag,
					"Prirono client is not installed properly: " + e);
			// On failure octoClient stays null and no network listener is started, but the
			// shutdown scheduled in onCreate still stops the service.
			return;
		}
		nwl = new NetworkConnectivityListener(handler);
		nwl.startListening(this);
		doRestart = true;
		octoClient = PrironoClientCreator.get(workingDir, onOsaPort, nwl,
				logger);
		octoClient.registerCompletionHandler(new Runnable() {

			@Override
			public void run() {
				logger.log(logTag,
						"Prirono client has shut down - restarting");
				signalShutdown();
				if (doRestart) {
					octoClient = PrironoClientCreator.get(workingDir,
							onOsaPort, nwl, logger);
					// The handler registers itself on each new client, so restarts continue until
					// onDestroy sets doRestart to false.
					octoClient.registerCompletionHandler(this);
				}
			}
		});
	}

	/**
	 * Override this method in a subclass to return a real logger, e.g. in a
	 * debug version of the service.
	 */
	protected OctoLogMessageReceiver getLogger() {
		// The base service discards all log output.
		return NULL_LOGGER;
	}
}
