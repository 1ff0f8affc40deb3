/*
 * When run, passes the stream session's stats and the owner taken from HeaderWaitTask.ownerOf to
 * ProxyHttpTest.examineReply2.
 */
package prirono;

public class ReportTask implements Runnable {

  ReportTask(HeaderWaitTask t,
             StreamSession cc) {
    owner = t;
    connection = cc;
  }

  @Override
  public void run() {
    ProxyHttpTest.examineReply2(HeaderWaitTask.ownerOf(owner), connection.getStats());
  }

  final HeaderWaitTask owner;
  private final StreamSession connection;
}
