/*
 * Entry list that is always empty: size returns 0, and elementAt throws NoSuchElementException for
 * every index, so callers have to check size first. It keeps a reference to the EmptyHostList it
 * was created for.
 */
package prirono;

import java.util.NoSuchElementException;

public class EmptyListing extends EntryListBase
{
  @Override
  public AddressSet elementAt(int index)
  {
    throw new NoSuchElementException();
  }

  @Override
  public int size()
  {
    return 0;
  }

  //--------------------------------------------------------------------------------------------
  
  final EmptyHostList list;
  
  //--------------------------------------------------------------------------------------------
  
  // Internal life cycle.
  
  EmptyListing(EmptyHostList list)
  {
    this.list = list;
  }
  
  //--------------------------------------------------------------------------------------------
  
   
}
