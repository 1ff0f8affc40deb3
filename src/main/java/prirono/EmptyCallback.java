/*
 * Implements Flag without adding any members or behaviour.
 */
package prirono;

import prirono.util.Flag;

public final class EmptyCallback implements Flag {

}
