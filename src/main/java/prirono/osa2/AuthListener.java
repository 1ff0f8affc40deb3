/*
 * Hands a received id to the connection's authenticator together with the connection's player, and
 * does nothing when the authenticator or the id is null.
 */
package prirono.osa2;

import prirono.StringResponseHandler;

public class AuthListener implements StringResponseHandler{
  final PullConnection session;

  @Override
  public void handle(String id){
    if((this.session.authenticator != null)&&(id != null))
      this.session.authenticator.authenticateId(id,PullConnection.getPlayerFor(this.session));
  }

  AuthListener(PullConnection instance){
    super();
    this.session = instance;
  }
}
