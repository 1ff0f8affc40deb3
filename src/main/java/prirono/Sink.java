/*
 * Adds nothing to ResolverFactory; implementing it only marks a type as a Sink.
 */
package prirono;

public interface Sink extends ResolverFactory {

}
