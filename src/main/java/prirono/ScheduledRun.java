/*
 * Completes a SourceList's initialization: it copies all fallbacks into the list's entries and
 * only then calls finishInitFor, so the fallbacks are in place before initialization finishes.
 */
package prirono;

public class ScheduledRun implements Runnable
{
  @Override
  public void run()
  {
    SourceList.getEntries(list).putAll(SourceList.getFallbacks(list));
    SourceList.finishInitFor(list);
  }

  //--------------------------------------------------------------------------------------------
  
  final SourceList list;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  ScheduledRun(SourceList list)
  {
    this.list = list;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
