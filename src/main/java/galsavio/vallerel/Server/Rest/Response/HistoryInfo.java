package galsavio.vallerel.Server.Rest.Response;

import galsavio.vallerel.Engine.Backend;
import galsavio.vallerel.Persistence.FileInfo;

import java.util.List;

/**
 * A track that has played, and when it finished (ms since the epoch).
 */
public class HistoryInfo
{
	public final FileInfo track;
	public final long finished;

	public HistoryInfo( FileInfo track, long finished )
	{
		this.track = track;
		this.finished = finished;
	}

	/**
	 * when is "all", or a time in ms since the epoch: only what finished since then. Anything
	 * else throws NumberFormatException, an IllegalArgumentException.
	 */
	public static List<HistoryInfo> getHistory( Backend backend, long userId, String when )
	{
		final long since = when.equals( "all" ) ? 0 : Long.parseLong( when );
		return backend.getHistory( userId, since );
	}
}
