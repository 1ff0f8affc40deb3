package prirono;

class ProtocolFilter extends MandatoryTrueOption
{
  @Override
  public boolean accepts(ConfigNode tree)
  {
   return tree instanceof PrefixStream;
  }
  
  ProtocolFilter(String label, int key)
  {
    super(label, key, null);
  }
}
