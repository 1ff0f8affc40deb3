/*
 * Abstract location holding two host/port fields; its text form comes from describe(false).
 */
package prirono;

import prirono.util.Marker;

public abstract class BaseLocation implements Marker
{
	public HostPort2 primary;
	public HostPort2 secondary;
	
	@Override
	public final String toString() {
		return this.describe(false);
	}
	
	public abstract String describe(boolean p0);
	
	public abstract boolean isValid();
}
