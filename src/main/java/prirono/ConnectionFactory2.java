package prirono;

/**
 * Builds an endpoint for one program and one server entry.
 */
public interface ConnectionFactory2
{
    BandwidthEndpoint create(Program program, ServerEntry serverEntry);
}
