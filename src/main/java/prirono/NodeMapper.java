/*
 * Maps a node to an address set; ConfigNode.expand turns a null result into EMPTY.
 */
package prirono;

public interface NodeMapper {

  AddressSet map(final ConfigNode input);
}
