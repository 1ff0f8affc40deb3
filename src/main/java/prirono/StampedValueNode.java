package prirono;

/**
 * A clock value that can publish its position to shared min/max trackers.
 */
public final class StampedValueNode extends CounterSetter implements //
		Clock {
	/**
	 * Current position, {@link Long#MIN_VALUE} while unset
	 */
	long position = Long.MIN_VALUE;

	/**
	 * The slot in the trackers, -1 if none
	 */
	final int slot;
	
	/**
	 * The trackers this value updates
	 */
	MinMaxTracker[] slots;
	
	/**
	 * New instance with the given start position
	 * 
	 * @param semantics      flags; 0x200000000 means no slot, 0x100000000 asks for one
	 * @param host
	 * @param actionQueue
	 * @param position
	 * @param data
	 */
	StampedValueNode(final long semantics,//
			HostName host, SessionClockFactory actionQueue, final long position,//
			final Object[] data
	) {
		super(semantics, host,actionQueue, data);
		this.position = position;
		
		// The no-slot flag wins over the slot request. With neither flag set, the trackers are
		// kept but no slot is taken, so the trackers never see this value.
		if((0x200000000L & semantics)!=0L){
			slot=-1;
		}else{
			slots=context.children;
			if((0x100000000L & semantics)!=0L){
				slot=context.ids.allocate();
				// The start position goes to every tracker as soon as the slot is allocated.
				refreshSlots();
			}else{
				slot=-1;
			}
		}
	}
	
	void applyTo(MinMaxTracker tracker){
		if(slot!=-1){
			tracker.recordValue(slot,position);
		}
	}
	
	@Override
	void writeValueTo(Emitter sink) {
		// An unset position adds nothing to the sink.
		if(position!=Long.MIN_VALUE){
			sink.write(target, new ReplayEntry(options, position, position, position));
		}
	}

	@Override
	public void finish(Outcome x) {
		if(super.markDone()){
			// give the slot back
			if(slot!=-1&&!context.ids.releaseId(slot)){
				Preconditions.checkArgumentMessage(false,""+slot);
			}
		}
	}

	public void refreshSlots() {
		for(int i=0;i<slots.length;i++){
			slots[i].recordValue(slot,position);
		}
	}
	
	@Override
	public void moveBy(long delta){
		// An unset position is first moved to 0, so the delta is added to 0 and not to
		// Long.MIN_VALUE. Example: delta 5 gives 5. The trackers also see the 0.
		if(position==Long.MIN_VALUE){
			setPosition(0);
		}
		setPosition(position+delta);
	}
	
	@Override
	public void setPosition(final long value) {
	
		// Long.MIN_VALUE marks an unset position, so it is reported as a bad argument.
		if (value == Long.MIN_VALUE) {
			Preconditions.checkArgumentMessage(false,
					"{%]71N"+value+"{%]q1h");
		}

		this.position = value;
		
		// While suspended, or without a slot, the position still changes but the trackers are not
		// updated.
		if(slot!=-1 && !suspended){
			for(int i=0;i<slots.length;i++){
				slots[i].updateMinMax(slot, value);
			}
		}
	}

}
