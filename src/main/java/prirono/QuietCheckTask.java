/*
 * Check run against a PrefixBinding: only while the binding is active and takeBindingsOf, called
 * with true, returns a non-null value does it set the binding's state to 40120; otherwise it does
 * nothing.
 */
package prirono;

public final class QuietCheckTask implements Runnable
{
  @Override
  public void run()
  {
    if (binding.isActive() && PrefixBinding.takeBindingsOf(binding,true) != null)
      PrefixBinding.applyStateOf(binding,40120);
  }

  //--------------------------------------------------------------------------------------------
  
  final PrefixBinding binding;
  
  //--------------------------------------------------------------------------------------------
  
  // Lifecycle.
  
  public QuietCheckTask(PrefixBinding binding)
  {
    this.binding = binding;
  }
  
  //--------------------------------------------------------------------------------------------
  
}
