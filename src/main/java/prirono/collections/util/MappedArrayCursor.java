/*
 * ArrayCursor whose value accessors pass the raw element through a Transformer2, while next() and
 * current() still return untransformed elements; nextValue() advances the cursor.
 */
package prirono.collections.util;

/** Array cursor that passes each element through a transformer.
 */
public final class MappedArrayCursor extends ArrayCursor implements BidirectionalIterator {
  final Transformer2 mapper;

  public MappedArrayCursor(Object[] elements, Transformer2 mapper) {
    super(elements);
    this.mapper = mapper;
  }

  @Override
  public Object nextValue() {
    return mapper.transform(next());
  }

  @Override
  public Object currentValue() {
    return mapper.transform(current());
  }
}
