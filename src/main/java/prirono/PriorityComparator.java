package prirono;

import prirono.collections.util.Comparison;

public class PriorityComparator implements Comparison
{
    PriorityComparator()
    {
    }

    @Override
    public int compare(Object p1, Object p2)
    {
        ConfigNode a1 = (ConfigNode) p1;
        ConfigNode a2 = (ConfigNode) p2;
        // Ascending by getRouteCost() rank. The subtraction relies on ranks being small enough not to
        // overflow.
        return a1.getRouteCost() - a2.getRouteCost();
    }

}
