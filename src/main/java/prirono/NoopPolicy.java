/*
 * A Transformer2 whose collect step adds nothing, so the map and the node stay untouched.
 */
package prirono;

import prirono.collections.util.MapTable;

public class NoopPolicy extends Transformer2 {

    @Override
    protected void collect(final MapTable pMap, final ConfigNode n) {
    }

    NoopPolicy(final boolean _b) {
        super(_b);
    }

}
