package prirono.osa2;

/**
 * One media player added to the system: its id, name and version, offered to the client in the
 * playertype reply.
 */
public final class MediaPlayerInfo
{	public final String id;
	public final String name;
	public final String version;

	protected MediaPlayerInfo(String id,String name,String version)
	{	this.id=id;
		this.name=name;
		this.version=version;
	}
}
