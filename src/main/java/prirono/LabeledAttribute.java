/*
 * NodeAttribute whose isValid accepts only Labeled instances; null is rejected because instanceof
 * is false for null.
 */
package prirono;

import prirono.util.Labeled;

/**
 * Attribute that only accepts labeled values.
 */

public class
  LabeledAttribute
  extends
    NodeAttribute
{
  LabeledAttribute(
    final String name,
    final int priority)
  {
    super(name, priority);
  }

  @Override
  public boolean
    isValid(
      final Object value)
  {
    return value instanceof Labeled;
  }
}
