package prirono;

/**
 * Builds an endpoint for one program and one server entry.
 */
public interface BandwidthEndpointFactory
{
    BandwidthEndpoint create(Program program, ServerEntry serverEntry);
}
