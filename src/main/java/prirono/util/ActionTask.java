/*
 * Holds a ProtocolListener2 and an Outcome fixed at construction, so each run of the task delivers
 * that same Outcome to the listener's onStatus.
 */
package prirono.util;

import prirono.Outcome;
import prirono.ProtocolListener2;
import prirono.ScheduledTask;

/**
 * ActionTask - sends an event to a ProtocolListener2.
 */
public class ActionTask implements ScheduledTask {

	private final ProtocolListener2 target;
	private final Outcome event;

	ActionTask(ProtocolListener2 target, Outcome event) {
		this.target = target;
		this.event = event;
	}

	@Override
	public String toString() {
		return "{%]HCc" + this.target;
	}

	@Override
	public void run() {
		this.target.onStatus(this.event);
	}
}
