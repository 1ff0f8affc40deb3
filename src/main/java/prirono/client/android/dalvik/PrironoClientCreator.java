/*
 * Builds a Program named "dser" from ConfigFactory's configuration, creates a ClientHost on it and
 * starts that host through the program before returning it. The three-argument overload passes a
 * null log receiver.
 */
package prirono.client.android.dalvik;

import prirono.ConfigFactory;
import prirono.Program;
import prirono.client.android.OctoLogMessageReceiver;

public final class PrironoClientCreator {
  public static PrironoClientIntf get(
    final String clientDirectory,
    final Runnable onPortReported,
    final NetworkStatusService statusService,
    final OctoLogMessageReceiver logReceiver)
  {
    final Program manager = Program.create(ConfigFactory.get(), "dser", 128);
    final ClientHost client = new ClientHost(manager, clientDirectory, onPortReported, statusService, logReceiver);

    manager.start(client);

    return client;
  }

  public static PrironoClientIntf get(
    final String clientDirectory,
    final Runnable onPortReported,
    final NetworkStatusService statusService)
  {
    return get(clientDirectory, onPortReported, statusService, null);
  }
}
