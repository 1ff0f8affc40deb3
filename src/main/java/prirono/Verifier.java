/*
 * Attaches each PeerHandler result to its bound session and that session's owner, and logs the
 * result whenever attachTo returns false; isReady6 always returns true.
 */
package prirono;

public class Verifier implements Checkable
{
  @Override
  public void onResult(PeerHandler result)
  {
    boolean working = result.attachTo(session.owner,session);
    if (! working)
      Log2.log((Object) ("{%]Fu6" + result),138,"{%]ZSx");
  }
  
  @Override
  public boolean isReady6()
  {
    return true;
  }

  //--------------------------------------------------------------------------------------------
  
  final BoundSession session;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  Verifier(BoundSession session)
  {
    this.session = session;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
