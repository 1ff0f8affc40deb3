/*
 * Handles the end of a session on a stream connection. Unless the connection has ended, it
 * finishes progress and builds a problem report.
 */
package prirono.osa2;

import prirono.Log2;
import prirono.ProblemReport;

public class RetryConnectTask implements Runnable {
	final StreamConnection connection;
	private final BaseSession session;

	@Override
	public void run() {
		Log2.log("{%]WlM", 15, "{%]tCa");
		if (!connection.hasEnded()) {
			connection.finishProgress();
			ProblemReport problem = ProblemReport.fromStatus(session, false);

			// Only the current stream is acted on: its status returns to uninitialized and, while
			// the client runs, a null problem or one with a retry item retries, while any other
			// problem is reported.
			if (this.session == connection.getCurrentStream()) {
				Log2.log("{%]YQw" + problem, 15, "{%]tCa");
				StreamConnection.getSuperClassFor(this.connection).setStatus(StreamSuperClass.STATUS_UNINITIALIZED);
				if (connection.client.isClientRunning()) {
					if ((problem == null) || (problem.hasItem("retry"))) {
						Log2.log("{%]tmc", 15, "{%]tCa");
						connection.retryIfDue();
					} else {
						connection.reportProblem(problem);
					}
				}
			}
		}
	}

	RetryConnectTask(StreamConnection streamConnection, BaseSession session) {
		this.connection = streamConnection;
		this.session = session;
	}
}
