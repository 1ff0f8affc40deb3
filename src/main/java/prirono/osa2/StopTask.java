package prirono.osa2;

public class StopTask implements Runnable{
  final PullConnection session;

  @Override
  public void run(){
    // Sets the player status to 3.
    PullConnection.getPlayerFor(this.session).setStatus((byte) 3);
  }

  StopTask(PullConnection instance){
    super();
    this.session = instance;
  }
}
