/*
 * Handler given to unknown session types: it applies state 40104 on construction and ignores every
 * node it receives.
 */
package prirono.client.android.dalvik;

import prirono.AbstractHandler;
import prirono.Program;
import prirono.util.LocatedException;
import prirono.util.xml.XmlNode;

/**
 * Error session.
 */
public final class ErrorSession extends AbstractHandler {
  public ErrorSession(final SessionHost host, final Program scheduler) {
    super(scheduler);

    this.host = host;
    applyState(40104);
  }

  @Override
  protected void handleNode(final XmlNode node) throws LocatedException {
  }

  final SessionHost host;
}
