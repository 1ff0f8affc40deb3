/*
 * A mandatory-true option that applies only to PrefixStream configuration nodes.
 */
package prirono;

class ProtocolFilter extends MandatoryTrueOption
{
  @Override
  public boolean appliesTo(ConfigNode tree)
  {
   return tree instanceof PrefixStream;
  }
  
  ProtocolFilter(String label, int key)
  {
    super(label, key);
  }
}
