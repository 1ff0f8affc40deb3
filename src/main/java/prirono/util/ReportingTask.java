/*
 * Holds a StatusListener3 and an Outcome fixed at construction. Running the task calls onStatus
 * with that Outcome, and toString includes both.
 */
package prirono.util;

import prirono.Outcome;
import prirono.StatusListener3;

/**
 * ReportingTask - passes an Outcome to a StatusListener3 when run.
 */
public class ReportingTask implements Runnable {

	private final StatusListener3 target;
	private final Outcome event;

	ReportingTask(StatusListener3 target, Outcome event) {
		this.target = target;
		this.event = event;
	}

	@Override
	public String toString() {
		return "{%]HCc" + this.target + "{%]T0a" + this.event;
	}

	@Override
	public void run() {
		this.target.onStatus(this.event);
	}
}
