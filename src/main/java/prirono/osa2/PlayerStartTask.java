/*
 * Builds a problem report from a play session's status and acts on it only if that session is
 * still the connection's seek target.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.ProblemReport;

public class PlayerStartTask implements Runnable {
	final PullConnection session;
	private final PlaySession sessionTarget;

	PlayerStartTask(PullConnection pullSession, PlaySession session) {
		this.session = pullSession;
		this.sessionTarget = session;
	}

	@Override
	public void run() {
		ProblemReport problem = ProblemReport.fromStatus(sessionTarget);
		// On a match, the player's transitionStatus is called with the playing and ready states
		// and the problem is reported; otherwise it is only logged.
		if (sessionTarget == PullConnection.getSeekFor(session)) {
			Log2.log("{%]B76" + problem, 15, "{%]2EQ");
			PullConnection.getPlayerFor(session).transitionStatus(StreamPlayer.STATUS_PLAYING,
					StreamSuperClass.STATUS_READY);
			session.reportProblem(problem);
		} else
			Log2.log("{%]lnj" + problem, 15, "{%]2EQ");
	}
}
