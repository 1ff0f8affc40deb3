package prirono;

import prirono.util.LocatedException;
import prirono.util.xml.XmlAttributed;

/**
 * A mandatory boolean attribute. When present in an
 * xml-attributed, the value must always be <tt>true</tt>.
 */
public class MandatoryTrueOption extends NodeAttribute {

	/**
	 * Creates the attribute.
	 * 
	 * @param id    the attribute name
	 * @param mask  the attribute flags
	 */
	MandatoryTrueOption(String id, int mask) {
		super(id, mask);
	}


	/**
	 * {@inheritDoc}.
	 */
	@Override
	public final Object parse(XmlAttributed source) throws LocatedException {
		// Only the exact string "true" is accepted. Other casings such as "TRUE" are rejected.
		Object str = source.requireAttribute(name);
		if(!"true".equals(str))
			throw new LocatedException("The value of '"+name+"' must always be 'true'");
		return Boolean.TRUE;
	}


	/**
	 * {@inheritDoc}.
	 */
	@Override
	public final boolean isValid(Object value) {
		// An identity test against Boolean.TRUE: a separately created Boolean holding true is not
		// valid.
		return (value == Boolean.TRUE);
	}
}
