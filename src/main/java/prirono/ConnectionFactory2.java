package prirono;

/**
 * Builds an endpoint for one program and one server entry.
 */
public interface ConnectionFactory2
{
    Endpoint3 create(Program program, ServerEntry serverEntry);
}
