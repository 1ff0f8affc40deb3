/*
 * Base for stream handles: keeps a status byte guarded by a private lock object and reports
 * changes to one StatusChangedListener. Listener setup and closing are sent as tasks to the timer
 * of the StreamConnection that the subclass returns from getCore.
 */
package prirono.osa2;

import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.osa2.listeners.StatusChangedListener;

public abstract class StreamSuperClass
{	public final static byte STATUS_UNINITIALIZED = (byte) 0;

	public final static byte STATUS_INITIALIZING = (byte) 1;

	public final static byte STATUS_READY = (byte) 2;

	public final static byte STATUS_CLOSED = (byte) 5;

	protected StreamSuperClass()
	{
	}
	private byte status = STATUS_UNINITIALIZED;
	private StatusChangedListener statusListener;

	private final Object lock = new Object();

	public byte getStatus()
	{	synchronized(lock)
		{	return status;
		}
	}

	/**
	 * -1 as blocking status lets the change happen from any current status.
	 */
	protected final void setStatus(byte newStatus)
	{	transitionStatus((byte)-1, newStatus);
	}
	
	/** changes the status if it is blockingStatus (or blockingStatus is -1) and differs from newStatus */
	protected final void transitionStatus(final byte blockingStatus, final byte newStatus)
	{	// make sure a STATUS listener is not called inside a synch block
		// localStatus stays -1 unless the status really changed, so the listener is called only
		// for an actual transition: blocking READY with current READY and new CLOSED calls
		// statusChanged(2, 5).
		byte localStatus = -1;
		StatusChangedListener listener = null;
		
		synchronized(lock)
		{	if ((blockingStatus == -1 || blockingStatus == status) && status != newStatus)
			{	localStatus = status;
				status = newStatus;
				listener = statusListener;
			}
		}
		
		if (listener != null && localStatus != -1)
		{	listener.statusChanged(localStatus, newStatus);
		}
	}
	

    protected void setProblemListener(final ProblemListener listener)
    {   getCore().timer.submit(new SetStreamProblemListenerTask(this,listener));
    }

    public final void setStatusChangedListener(StatusChangedListener statusChangedListener)
	{	synchronized(lock)
		{	this.statusListener = statusChangedListener;
		}
	}


    protected abstract StreamConnection getCore();
	

	/** Set the progress listener for this client */
    public final void setProgressListener(final ProgressListener listener)
    {   getCore().timer.submit(new SetStreamProgressListenerTask(this,listener));
    }

	public final void close(final Runnable close_done)
	{	getCore().timer.submit(new StreamReadyTask(this,close_done));
	}

}
