package prirono;

/**
 * Receives the outcome of a session.
 */
public interface OutcomeListener
{
	void onOutcome(Outcome res);
}
