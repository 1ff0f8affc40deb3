/*
 * Defines the keys of node attributes. Each instance registers itself in a static registry when it
 * is constructed, and values() copies that registry into an array cached in VALUES. Flags combine
 * one section bit with at least one side bit, and the constructor checks both.
 */
package prirono;

import prirono.collections.util.RingDeque;
import prirono.util.LocatedException;
import prirono.util.XmlValues;
import prirono.util.xml.XmlAttributed;

public class NodeAttribute {

  /**
   * The VALUES check makes constructing an attribute after values() has cached its array fail the
   * check.
   */
  NodeAttribute(final String name,final int flags) {
    this.name = name;
    this.flags = flags;
    final int section = flags & NodeAttribute.SECTION_MASK;
    Preconditions.checkState(section == NodeAttribute.UNSAVABLE ||
      section == NodeAttribute.CONFIG || section == NodeAttribute.RESTRICTED || section == NodeAttribute.PUBLIC);
    Preconditions.checkState((flags & (NodeAttribute.CLIENT_SIDE | NodeAttribute.SERVER_SIDE)) != 0);
    Preconditions.checkState(VALUES == null);
    REGISTRY.add(this);
    VALUES = null;
  }

  /**
   * Built on the first call, then the same cached array is returned by later calls.
   */
  public static NodeAttribute[] values()
  {
    NodeAttribute[] result = VALUES;
    if (result == null) {
      result = new NodeAttribute[REGISTRY.size()];
      REGISTRY.copyKeys(result);
      VALUES = result;
    }
    return result;
  }

  public boolean appliesTo(final ConfigNode server) { return true; }

  /**
   * By default reads a required string attribute named after this key and interns it.
   */
  public Object parse(final XmlAttributed b) throws LocatedException { return XmlValues.getRequiredString(b,name).intern(); }

  public boolean isValid(final Object value) { return value instanceof String; }

  public final String toString() { return "{%]qxw" + name + "{%]ZAf"; }

  public final String format(final Object value) { return value.toString(); }

  public static final int TRANSIENT = 1;  // ignored when comparing nodes

  public static final int CLIENT_SIDE = 2;

  public static final int SERVER_SIDE = 4;

  public static final int CONFIG = 8;  // must match between compatible nodes

  /**
   * A previous node carrying a RESTRICTED attribute makes isCompatible false.
   */
  public static final int RESTRICTED = 16;

  public static final int PUBLIC = 32;  // collected into the public attribute table

  public static final int UNSAVABLE = 64;  // not written to XML

  /**
   * 0x78 is 8|16|32|64; FILTER's extra 0x80 bit lies outside the mask, so its section is still
   * RESTRICTED.
   */
  public static final int SECTION_MASK = 0x78;  // exactly one of CONFIG, RESTRICTED, PUBLIC, UNSAVABLE

  private static NodeAttribute[] VALUES;

  /**
   * Must be initialized before the constants below, since each constructor adds to it.
   */
  private static final RingDeque REGISTRY = new RingDeque();

  public static final NodeAttribute SERVER_ID = new NodeAttribute("*SERVERID*",UNSAVABLE | CLIENT_SIDE | TRANSIENT);

  public static final NodeAttribute LOCATION = new PdMatcher("*LOCATION*",UNSAVABLE | SERVER_SIDE | CLIENT_SIDE | TRANSIENT);

  public static final NodeAttribute PRIORITY = new IntegerOption("priority",CONFIG | CLIENT_SIDE);

  public static final NodeAttribute PNET = new LocalHostFilter("pnet",PUBLIC | SERVER_SIDE | CLIENT_SIDE | TRANSIENT);

  public static final NodeAttribute FILTER = new DescriptorType("filter",0x80 | RESTRICTED | SERVER_SIDE);

  public static final NodeAttribute AUTHORIZATION = new InstanceFilter("authorization",0x80 | RESTRICTED | CLIENT_SIDE);

  public static final NodeAttribute PARAMS_SERVER = new ProtocolKind("paramsServer",RESTRICTED | SERVER_SIDE);

  public static final NodeAttribute PARAMS_CLIENT = new ProtocolKind("paramsClient",RESTRICTED | CLIENT_SIDE);

  public static final NodeAttribute SYMMETRIC = new ProtocolFilter("symmetric",RESTRICTED | SERVER_SIDE | CLIENT_SIDE);
  
  public static final NodeAttribute ALLOW_EMPTY_POST = new ResponseFilter("allowEmptyPost",RESTRICTED | CLIENT_SIDE);

  public static final NodeAttribute DEBUG = new MandatoryTrueOption("DEBUG",CONFIG | SERVER_SIDE | CLIENT_SIDE);

  public static final NodeAttribute IN_SOCKET_CORE = new MessageMatcher("inSocketCore",PUBLIC | CLIENT_SIDE);

  final public String name;

  final public int flags;
}
