package prirono.client;

import prirono.StreamFactory;

/**
 * Abstract StreamFactory subtype with no members of its own.
 */
public abstract class BaseClient extends StreamFactory {

}
