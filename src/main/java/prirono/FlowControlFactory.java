package prirono;

import prirono.collections.util.ObjectHashMap;

public final class FlowControlFactory
{
  /**
   * Picks the flow control named by the "flowcontrol" attribute; anything unknown falls back to {@link ArgsFactory}.
   */
  public static CongestionControlFactory create(ObjectHashMap xml)
  {
    String controls = (String) xml.transform("flowcontrol");
    Object[] options = null;
    String number = (String) xml.transform("flowcontrolpars");
    if (number != null)
      try {
        // The parameters are a ';'-separated list parsed by an IntRangeParser; a parse failure is
        // swallowed and leaves options null.
        options = (Object[]) new prirono.util.ArrayParser(new prirono.util.IntRangeParser(),';').lookup(number);
      }
      catch (prirono.util.LocatedException e) {}
    CongestionControlFactory result;
    if ("tcp".equals(controls))
      result = new SessionFactory();
    else if ("org".equals(controls))
      result = new ConnectionFactory();
    else {
      // A missing attribute or "new" selects ArgsFactory without a log entry; any other
      // unrecognised value is logged first and then falls back the same way.
      if (controls != null && ! "new".equals(controls))
        Log2.log((Object) ("{%]pKH" + controls + "{%]WuL"),138,"{%]RtM");
      result = new ArgsFactory(options);
    }
    return result;
  }
}
