/*
 * Creates an Endpoint2 for the given AddressProvider.
 */
package prirono;

public interface TransportFactory {

	Endpoint2 create(AddressProvider owner);
}
