package prirono;

import prirono.collections.util.BidirectionalIterator;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.CollectionCursor;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlNode;

/**
 * Reads string maps from a <code>strmap</code> XML node and expands
 * <code>$(name)</code> references between their entries.
 */
public final class StringMapParser implements TextSink {

    public static ObjectHashMap expandVariables(final ObjectHashMap unexpanded)
        throws LocatedException {
        final ObjectHashMap result = new ObjectHashMap(unexpanded.size());
        final BidirectionalIterator i = unexpanded.last();
        while (i.hasNext()) {
            final String key = (String) i.next();
            int limiter = 0;
            String value = (String) i.currentValue();
            // Expands the first "$(" each pass and rescans the result, so nested references
            // expand: a = "x$(b)" with b = "y" gives "xy".
            for (int varIndex = value.indexOf("$("); varIndex != -1;
                varIndex = value.indexOf("$(")) {
                final int end = value.indexOf(")", varIndex);
                if (end == -1) {
                    // A "$(" with no later ")" fails the whole table.
                    throw new LocatedException("Unterminated $(");
                }
                final String newKey = value.substring(varIndex + 2, end);
                // Lookups use the raw map; the inserted text is expanded by later passes.
                final String newValue = (String) unexpanded.transform(newKey);
                if (newValue == null) {
                    throw new LocatedException("Unknown string: " + newKey);
                }
                value = value.substring(0, varIndex) + newValue + value.substring(end + 1);
                // More than about a thousand substitutions in one value, such as a = "$(a)", are
                // rejected as self reference.
                if (limiter++ > 1000) {
                    throw new LocatedException("Selfreffering expandsion?");
                }
            }
            result.put(key, value);
        }
        return result;
    }

    public static ObjectHashMap parseStrings(final XmlNode xml)
        throws LocatedException {
        xml.checkName("strmap");
        final ObjectHashMap values = new ObjectHashMap(xml.getChildCount());
        CollectionCursor children = xml.getChildList().iterator();
        while (children.hasNext()) {
            final XmlNode node = (XmlNode) children.next();
            // Children not named str are skipped.
            if (node.getName() == "str") {
                final String key = XmlValues.getRequiredString(node, "id");
                final String value = XmlValues.getRequiredString(node, "text");
                // A repeated id fails the whole parse.
                if (key != null && value != null && values.put(key,
                    value) != null) {
                    throw new LocatedException(xml, "Duplicate message: " + key);
                }
            }
        }
        return values;
    }
}
