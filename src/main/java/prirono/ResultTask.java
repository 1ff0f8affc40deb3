/*
 * On every run, the controller's XML is stored at slot in the connector's node array, even after
 * the connector has finished; the rest of the bookkeeping happens only while the connector is
 * unfinished. There, the flag at index is set from the controller's connection state, flags 16 and
 * 15 are adjusted, and the pending count is decremented. Certain flag combinations schedule the
 * connector's listener after 2000 ms.
 */
package prirono;

/**
 * Records the outcome of one {@link XmlConvertible} in its {@link MultiPortConnector}.
 */
public class ResultTask implements Runnable
{
  @Override
  public void run()
  {
    MultiPortConnector.nodesOf(connector)[slot] = controller.toXml();
    if (! connector.isFinished()) {
      if (controller.getStateCode() == 40105)
        Log2.log(
            (Object) ("{%]JTa" + MultiPortConnector.labels[index] + "{%]fYx"),
            15,"{%]YCs"
        );
      boolean enabled = controller.isConnected();
      MultiPortConnector.enabledOf(connector)[index] = enabled;
      // In this method flag 16 can only be switched on and flag 15 only switched off, so earlier
      // runs' changes to them persist.
      if (controller.isClosed2())
        MultiPortConnector.enabledOf(connector)[16] = true;
      if (! controller.isReady3())
        MultiPortConnector.enabledOf(connector)[15] = false;
      // The last outstanding controller triggers applyStateOf with 40001.
      int connections = MultiPortConnector.pendingOf(connector) - 1;
      MultiPortConnector.setPendingOf(connector,connections);
      if (connections == 0)
        MultiPortConnector.applyStateOf(connector,40001);
      // The three checks are independent, so one run can call scheduleIn up to three times.
      if (MultiPortConnector.enabledOf(connector)[0] && MultiPortConnector.enabledOf(connector)[15])
        MultiPortConnector.listenerOf(connector).scheduleIn(2000L);
      if (MultiPortConnector.enabledOf(connector)[8])
        MultiPortConnector.listenerOf(connector).scheduleIn(2000L);
      if (
          (MultiPortConnector.enabledOf(connector)[9] || MultiPortConnector.enabledOf(connector)[6]) &&
          MultiPortConnector.enabledOf(connector)[0]
      ) MultiPortConnector.listenerOf(connector).scheduleIn(2000L);
    }
  }

  //--------------------------------------------------------------------------------------------
  
  private final int index;
  
  private final XmlConvertible controller;
  
  /**
   * The index at which to store the XML of {@link #controller}.
   */
  private final int slot;
  
  /**
   * The {@link MultiPortConnector} this {@link ResultTask} was instantiated for.
   */
  final MultiPortConnector connector;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  ResultTask(MultiPortConnector connector,int slot,XmlConvertible controller,int index)
  {
    this.connector = connector;
    this.slot = slot;
    this.controller = controller;
    this.index = index;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
