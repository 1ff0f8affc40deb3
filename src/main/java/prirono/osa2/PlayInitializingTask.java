package prirono.osa2;

public class PlayInitializingTask implements Runnable{
  final PullConnection session;

  @Override
  public void run(){
    // Sets the player status to 3.
    PullConnection.getPlayerFor(this.session).setStatus(StreamPlayer.STATUS_PLAY_INITIALIZING);
  }

  PlayInitializingTask(PullConnection instance){
    super();
    this.session = instance;
  }
}
