/*
 * Option whose values are Integers: isValid accepts only Integer instances, and parse reads this
 * option's attribute strictly from an XML node.
 */
package prirono;

import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlAttributed;

public final class IntegerOption extends NodeAttribute {

    IntegerOption(final String name,final int flags) {
        super(name,flags);
    }

    @Override
    public boolean isValid(Object val) {
        return val instanceof Integer;
    }

    @Override
    public Object parse(XmlAttributed xmlNode) throws LocatedException {
        return new Integer(XmlValues.getIntStrict(xmlNode,this.name));
    }
}
