package prirono.osa2;

import prirono.Log2;

public class MediaTimeSeekTask implements Runnable{
  final StreamPlayer player;
  private final long startOffset;

  @Override
  public void run(){
    Log2.log((Object) ("{%]QsU"+startOffset+"{%]W9s"),15,"{%]qR3");
    // Seeks the player's core with seek type 5 to the stored offset.
    StreamPlayer.coreOf(player).seekTo((byte) 5,startOffset);
  }

  MediaTimeSeekTask(StreamPlayer player,long startOffset){
    super();
    this.player = player;
    this.startOffset = startOffset;
  }
}
