/*
 * Sets the connection's player status to STATUS_READY when run.
 */
package prirono.osa2;

public class PlayTask implements Runnable{
  final PullConnection session;

  @Override
  public void run(){
    PullConnection.getPlayerFor(this.session).setStatus(StreamSuperClass.STATUS_READY);
  }

  PlayTask(PullConnection instance){
    super();
    this.session = instance;
  }
}
