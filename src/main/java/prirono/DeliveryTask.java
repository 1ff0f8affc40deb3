/*
 * Defers one call: when run, it looks up the component's state and passes the stored message code
 * and value to that state's transport through getAttribute.
 */
package prirono;

public class DeliveryTask implements Runnable
{
  @Override
  public void run()
  {
    ManagedComponent.stateOf(component).transport.getAttribute(message,value);
  }

  //--------------------------------------------------------------------------------------------
  
  final ManagedComponent component;
  
  private final int message;

  private final Object value;

  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  DeliveryTask(ManagedComponent component,int message,Object value)
  {
    this.component = component;
    this.message = message;
    this.value = value;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
