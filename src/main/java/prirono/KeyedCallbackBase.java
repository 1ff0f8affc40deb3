/*
 * Keeps a listener record per channel in a lazily created map, holding the read and write handlers
 * set through the watch and unwatch methods; on stop, every record is detached and the map dropped
 * before the parent stop runs.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;

/**
 * Task that registers read and write listeners on channels and
 * detaches them all when it is cleaned up.
 */
public abstract class KeyedCallbackBase extends SequentialTaskRunner {
	/**
	 * All the listeners we know, keyed by channel
	 */
	private ObjectHashMap handlers;
	
	protected final void unwatchWritable(DataChannel channel, Reloadable listener) {
		channel.clearWriteHandler(listener);
		listenerFor(channel).writer = null;
	}
	
	@Override
	protected void onStop() {
		// The loop repeats because detaching can fill a fresh map; each pass clears the field
		// before detaching, so those new entries are caught on the next pass.
		while(handlers != null) {
			if(handlers.size() == 1) {
				final TimeoutListener s = (TimeoutListener) handlers.firstValue();
				handlers = null;
				s.detach();
			} else {
				/**
				 * Copy first, detaching may register new listeners
				 */
				final TimeoutListener[] tmp2 = new TimeoutListener[handlers.size()];
				
				handlers.copyValues(tmp2);
				handlers = null;
				
				for(final TimeoutListener s : tmp2) {
					s.detach();
				}
			}
		}
		super.onStop();
	}
	
	protected final void unwatchReadable(ChannelHandle channel, Stoppable listener){
		channel.clearReadHandler(listener);
		listenerFor(channel).reader=null;
	}
	
	protected final void watchWritable(DataChannel channel,Reloadable listener){
		channel.setWriteHandler(listener);
		listenerFor(channel).writer=listener;
	}
	
	public KeyedCallbackBase(Program i) {
		super(i);
	}
	
	private TimeoutListener listenerFor(EventTarget target){
		final TimeoutListener s;
		
		if (handlers == null) {
			handlers = new ObjectHashMap(4);
		} else {
			s = (TimeoutListener) handlers.transform(target);

			if (s != null) {
				return s;
			}
		}

		// Nothing is stored here: when the map was just created or has no entry, a fresh record
		// for the target is returned.
		return new TimeoutListener(this, target);
	}
	
	protected final void watchReadable(ChannelHandle channel, Stoppable listener){
		channel.setReadHandler(listener);
		listenerFor(channel).reader=listener;
	}

	static ObjectHashMap getHandlers(KeyedCallbackBase base) {
		return base.handlers;
	}
}
