/*
 * Route node holding alternative routes; on resolve it delegates to the option with the lowest
 * combined route and constraint cost. Its identity comes from its AddressSet: equality compares
 * address sets, and the hash is taken from them once at construction. Opening builds one
 * RouteChannel and opens a stream from every option into it. Rebinding builds a new instance only
 * when the transformer returns a different address set or attribute collection.
 */
package prirono;

import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.MapCollection;
import prirono.util.xml.XmlNode;

/**
 * A {@link ContainerNode} that uses the cheapest of its options.
 */
public final class ChoiceRoute extends ContainerNode
{
  public ContainerNode parentNode()
  {
    return null;
  }

  @Override
  protected XmlNode buildXml(ObjectHashMap attributes)
  {
    return new XmlNode("choose",attributes,addresses.groupByLabel());
  }

  @Override
  protected boolean accepts(Object o)
  {
    // Anything that is not a ChoiceRoute is unequal; otherwise only the address sets are compared,
    // which keeps equality consistent with hashCode.
    return ! (o instanceof ChoiceRoute) ? false : (
        ((ChoiceRoute) o).addresses.equals(addresses)
    );
  }

  @Override
  public int hashCode()
  {
    return hash;
  }

  @Override
  public ResultFuture resolveWithCallback(
      ConnectionContext quantifier,
      ConnectionType constraints,
      prirono.util.RingBuffer server)
  {
    ConnectionType bestConstraints = null;
    ContainerNode bestRoute = null;
    // With null constraints the search is skipped and bestConstraints stays null.
    if (constraints != null) {
      ConnectionType[] cases = constraints.expand(options.length);
      // 9999 is the starting ceiling, and the strict comparison keeps the earlier option on a tie:
      // options costing 5+3 and 4+4 both total 8, so option 0 is chosen.
      int bestCost = 9999;
      for (int i = 0;i < options.length;i++)
        if (cases[i] != null) {
          int cost = options[i].getRouteCost() + cases[i].getCost();
          if (cost < bestCost) {
            bestCost = cost;
            bestRoute = options[i];
            bestConstraints = cases[i];
          }
        }
    }
    ResultFuture result;
    // When no option qualified, a ResultFuture in state 40027 is returned instead of delegating.
    if (bestConstraints == null) {
      result = new ResultFuture(quantifier,this);
      result.applyState(40027);
    }
    else
      result = bestRoute.resolveWithCallback(quantifier,bestConstraints,server);
    return result;
  }

  @Override
  public int getRouteCost()
  {
    return options.length == 0 ? 9999 : options[0].getRouteCost();
  }

  public ContainerNode[] getOptions()
  {
    return options;
  }

  @Override
  public prirono.util.TextAppender transform(prirono.util.TextAppender target)
  {
    // Renders as {a/b/c}.
    target.appendChar('{');
    for (int i = 0;i < options.length;i++) {
      if (i != 0)
        target.appendOrNull("/");
      options[i].transform(target);
    }
    return target.appendOrNull("}");
  }

  @Override
  public Listener2 open(ConnectionContext context)
  {
    RouteChannel channel = new RouteChannel(context,this);
    Listener2[] targets = new Listener2[options.length];
    for (int i = 0;i < options.length;i++)
      targets[i] = options[i].openStream(context,channel);
    channel.awaitAll(targets,new RouteRefresher(this,targets,channel));
    return channel;
  }

  @Override
  public ContainerNode rebind(Transformer2 transformer)
  {
    ChoiceRoute result = this;
    AddressSet set = transformer.applyToAddressSet(addresses);
    MapCollection collection = transformer.reconcile(this);
    // These are identity checks: if the transformer hands back the same address set and collection
    // objects, this instance is reused.
    if (set != addresses || collection != attributes) {
      ContainerNode[] routes = new ContainerNode[set.size()];
      set.copyElementsTo(routes);
      result = new ChoiceRoute(set,routes,collection);
    }
    return result;
  }

  @Override
  public ConfigNode getParent()
  {
    return parentNode();
  }

  public ChoiceRoute(ContainerNode[] options)
  {
    this(AddressSet.of(options),options,null);
  }

  //--------------------------------------------------------------------------------------------

  public final AddressSet addresses;
  
  public final ContainerNode[] options;
  
  private final int hash;
  
  //--------------------------------------------------------------------------------------------

  // Internal life cycle.
  
  private ChoiceRoute(AddressSet addresses,ContainerNode[] options,MapCollection collection)
  {
    super(collection);
    this.addresses = addresses;
    this.options = options;
    hash = addresses.hashCode();
  }
  
  //--------------------------------------------------------------------------------------------
  
  @Override
  public ConfigNode[] getChildren()
  {
    return getOptions();
  }

}
