/*
 * Gives Connector4 a second type name, adding no members of its own.
 */
package prirono;

public interface TxAlias extends Connector4 {}
