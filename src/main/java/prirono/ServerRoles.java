/*
 * Defines the known server role names, adding each one to a shared registry set as it is created,
 * and reads the superid attribute from XML elements.
 */
package prirono;

import prirono.collections.util.ObjectSet;
import prirono.util.LocatedException;
import prirono.util.xml.XmlAttributed;

public final class ServerRoles {


/**
 * This must stay above the role constants: static fields start in source order, so registerRole
 * would otherwise find a null set.
 */
public static final ObjectSet registry = new ObjectSet();

public static final String BOOSTER = registerRole("booster");
public static final String GRID_SERVER = registerRole("gridserver");

public static final String  UNICAST_SERVER = registerRole("unicastserver");

private static final String registerRole(final String val) {
  registry.add(val);
  return val;
}

/**
 * The required "superid" attribute.
 */
public static final String getSuperId(final XmlAttributed a) throws LocatedException {
  return a.requireAttribute("superid");
}
/**
 * The "superid" attribute, looked up with the given value.
 */
public static final String getSuperIdOr(final XmlAttributed a,final String val) {
  return a.getAttribute("superid",val);
}
}
