package com.prirono.android.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.prirono.android.service.IErrorCallback;
import com.prirono.android.service.IPrironoService;
import com.prirono.android.service.ISetPortCallback;
import com.prirono.android.service.StreamService;
import com.prirono.android.service.StreamServiceDebug;

import prirono.osa2.Problem;
import prirono.osa2.listeners.Connector;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.osa2.listeners.ProblemListener;
import prirono.client.android.OctoLogMessageReceiver;
import prirono.p.android.osa.AndroidServiceProblem;

/**
 * Implementation of PrironoLauncher that will start the Prirono client as
 * an Android local service. If the client is not yet installed, the service
 * unpacks it from the application assets.
 */
public class PrironoServiceStartStop implements PrironoLauncher {
    private static final String logTag = "OCTOSTARTSTOP";
    private final Activity activity;
    private ProblemListener problemListener;

    /**
     * Takes every diagnostic message in this class except the one in arClosePrironoService, which
     * writes to Log directly.
     */
    private final OctoLogMessageReceiver logger;

    private String locale;

    //flag telling whether the debug version of the service is to be started
    private final boolean debugService;

    /**
     * Convenience constructor that selects the non-debug service and a logger that discards all
     * messages.
     */
    PrironoServiceStartStop(Activity activity, ProblemListener pl,
                              PrironoPortListener portListener, String locale) {
        this(activity, pl, portListener, false, new OctoLogMessageReceiver() {

            @Override
            public void log(String logTag, String msg) {
            }
        }, locale);
    }

    /**
     * Create a new PrironoServiceStartStop with a custom logger
     * implementation
     */
    PrironoServiceStartStop(Activity activity, ProblemListener pl,
                              PrironoPortListener portListener, boolean isDebugService,
                              OctoLogMessageReceiver logger, String locale) {
        this.activity = activity;
        problemListener = pl;
        this.portListener = portListener;
        this.debugService = isDebugService;
        this.logger = logger;
        this.locale = locale;
    }

    private Connector connector;
    private PrironoPortListener portListener;

    @Override
    public void launchPrironoClient(Connector c) {
        logger.log(logTag, "launchPrironoClient called!");
        // Stored for portCb, which can only fire after the bind below, so the connector is always
        // set before the first port arrives.
        connector = c;

        PrironoEulaInstaller eulaInstaller = new PrironoEulaInstaller(
                activity);
        // The first Runnable starts the service and the second finishes the activity;
        // PrironoEulaInstaller decides which one runs.
        eulaInstaller.showEULA(new Runnable() {

            @Override
            public void run() {
                Intent serviceIntent = new Intent(activity, debugService ? StreamServiceDebug.class : StreamService.class);
                try {
                    // The service is both started and bound, so it is not destroyed merely because
                    // the last binding goes away; StreamService ends itself with a timed stopSelf
                    // instead.
                    ComponentName cn = activity.startService(serviceIntent);
                    logger.log(logTag, "Started component " + cn);
                    // Reset before binding so that the close Runnable will unbind this new
                    // binding.
                    serviceUnbound = false;
                    boolean isBound = activity.bindService(serviceIntent,
                            serviceConnection, Context.BIND_AUTO_CREATE);
                    // When bindService returns false no connection callbacks will follow, so the
                    // problem listener is the only signal of the failure.
                    if (!isBound) {
                        logger.log(logTag,
                                "Could not bind to Prirono client");
                        dispatchProblem(AndroidServiceProblem.bindError());
                    }

                } catch (SecurityException e) {
                    // A SecurityException from either startService or bindService is reported as
                    // the same bind error.
                    logger.log(logTag, "Error starting Prirono client: "
                            + e.getMessage());
                    dispatchProblem(AndroidServiceProblem.bindError());
                }
            }
        }, new Runnable() {

            @Override
            public void run() {
                activity.finish();
            }
        }, locale);
    }

    /**
     * Connection to the Prirono service. Once connected, the service calls
     * back through portCb with the port of the client, which is passed on to
     * the Connector and the port listener.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android keeps a BIND_AUTO_CREATE binding after a disconnect, so unbinding here drops
            // it instead of waiting for a reconnect.
            dispatchProblem(AndroidServiceProblem.connectionLost());
            activity.unbindService(serviceConnection);
            // Stops arClosePrironoService from unbinding a second time.
            serviceUnbound = true;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceInstance = IPrironoService.Stub.asInterface(service);
            try {
                // The service registers both callbacks; portCb receives the port at once if it is
                // already known, otherwise when the client publishes it.
                serviceInstance.startPrironoClient(portCb, errorCb);
            } catch (RemoteException e) {
                logger.log(logTag, "Error starting Prirono service");
                // A remote failure during registration is handled the same way as a lost
                // connection.
                dispatchProblem(AndroidServiceProblem.connectionLost());
                activity.unbindService(serviceConnection);
                serviceUnbound = true;
            }
        }
    };
    private IPrironoService serviceInstance;
    private boolean serviceUnbound;

    /**
     * The service calls this again each time a restarted client publishes a port, so the connector
     * and listener are re-pointed to the new port on every call.
     */
    private ISetPortCallback.Stub portCb = new ISetPortCallback.Stub() {

        @Override
        public void setPort(int port) throws RemoteException {
            logger.log(logTag, "setPort called with:" + port);
            connector.connect("127.0.0.1", port);
            portListener.onPortBound(port);
        }
    };


    /**
     * A client shutdown is only logged here and is not reported to the problem listener.
     */
    private IErrorCallback.Stub errorCb = new IErrorCallback.Stub() {
        @Override
        public void didShutdown() throws RemoteException {
            logger.log(logTag, "Prirono client has shutdown unexpectedly.");
        }
    };

    /**
     * Dispatches the problem to our internal listener.
     */
    private void dispatchProblem(Problem problem) {
        logger.log(logTag, "Dispatching problem " + problem);
        problemListener.gotProblem(problem);
    }

    /**
     * Returned as the close action to AndroidPrironoCreator; it unbinds only while the flag shows
     * the binding still exists.
     */
    public Runnable arClosePrironoService() {
        return new Runnable() {

            @Override
            public void run() {
                Log.i(logTag, "Unbinding Prirono service");
                if (!serviceUnbound) {
                    activity.unbindService(serviceConnection);
                    serviceUnbound = true;
                }
            }
        };
    }
}
