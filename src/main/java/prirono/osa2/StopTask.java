/*
 * Sets the connection's player status back to STATUS_PLAY_INITIALIZING when run.
 */
package prirono.osa2;

public class StopTask implements Runnable{
  final PullConnection session;

  @Override
  public void run(){
    PullConnection.getPlayerFor(this.session).setStatus(StreamPlayer.STATUS_PLAY_INITIALIZING);
  }

  StopTask(PullConnection instance){
    super();
    this.session = instance;
  }
}
