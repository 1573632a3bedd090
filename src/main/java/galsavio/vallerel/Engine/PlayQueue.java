package galsavio.vallerel.Engine;

import galsavio.vallerel.Interfaces.TrackEvaluation;
import galsavio.vallerel.Interfaces.TrackStatus;
import galsavio.vallerel.Persistence.AudioPowerLevels;
import galsavio.vallerel.Persistence.DbStatements;
import galsavio.vallerel.Persistence.FileInfo;
import galsavio.vallerel.Persistence.SystemSettings;
import galsavio.vallerel.Server.Rest.Response.HistoryInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Stand-in for the audio engine, which is not part of this code: nothing is played or streamed.
 * The queue holds up to desiredQueueSize different tracks picked at random among the OK tracks,
 * and is filled up when a track has played or it is empty. Its first track counts as playing; once
 * its length (at least one second) has passed, it has played and moves to the history, and the
 * next one starts.
 */
final class PlayQueue
{
	/**
	 * Moves what has played by now to the history, and fills the queue up.
	 *
	 * @return the queue, the playing track first
	 */
	List<FileInfo> update( DbStatements db, SystemSettings settings, long now )
		throws SQLException
	{
		boolean fill = tracks.isEmpty();
		// A track is done once its start plus its length is at or before now; several tracks can
		// finish in one call.
		while( !tracks.isEmpty() && started + length( tracks.getFirst() ) <= now )
		{
			fill = true;
			final FileInfo played = tracks.removeFirst();
			// The next track starts where the last one ended, not at now. For example, started 0
			// and 180 s gives 180000, however late the call.
			started += length( played );
			db.incrementPlayCount.setLong( 1, played.id );
			db.incrementPlayCount.executeUpdate();
			// The entry is stamped with the track's end time and put first, so the history runs
			// newest first.
			history.addFirst( new HistoryInfo( played, started ) );
		}
		// A maxFinishedPlaying of 0 or less keeps no history.
		while( history.size() > settings.maxFinishedPlaying )
		{
			history.removeLast();
		}
		if( tracks.isEmpty() )
		{
			// An empty queue restarts the clock at now, so new picks don't count as already
			// played.
			started = now;
		}
		// Picks repeat, so each place gets a few tries.
		for( int tries = 0; fill && tries < 4 * settings.desiredQueueSize
			&& tracks.size() < settings.desiredQueueSize; tries++ )
		{
			FileInfo pick = pick( db.selectRandomFileByStatus );
			if( pick == null )
			{
				pick = pick( db.selectFileByStatusAnyRandom );
			}
			if( pick == null )
			{
				break;
			}
			final long id = pick.id;
			db.updateRandomizer.setLong( 1, id );
			// The randomizer is updated even when the pick repeats a queued track and is not
			// added.
			db.updateRandomizer.executeUpdate();
			if( tracks.stream().noneMatch( track -> track.id == id ) )
			{
				tracks.add( pick );
			}
		}
		return tracks;
	}

	/**
	 * What has played, newest first.
	 */
	List<HistoryInfo> history()
	{
		return history;
	}

	/**
	 * Takes the track out of the queue; if it was playing, the next one starts now.
	 */
	void remove( long trackId, long now )
	{
		if( !tracks.isEmpty() && tracks.getFirst().id == trackId )
		{
			started = now;
		}
		tracks.removeIf( track -> track.id == trackId );
	}

	private static long length( FileInfo track )
	{
		// Lengths of 0 or below count as one second, so the clock always advances; 0 s gives 1000
		// ms.
		return Math.max( 1, track.lengthSeconds ) * 1000L;
	}

	private static FileInfo pick( PreparedStatement statement )
		throws SQLException
	{
		statement.setString( 1, TrackStatus.OK.name() );
		try( ResultSet rs = statement.executeQuery() )
		{
			if( !rs.next() )
			{
				return null;
			}
			return new FileInfo(
				rs.getLong( "filekey" ),
				rs.getString( "file_path" ),
				rs.getString( "artist" ),
				rs.getString( "album" ),
				rs.getString( "title" ),
				rs.getInt( "track" ),
				rs.getString( "genre" ),
				rs.getInt( "length_seconds" ),
				TrackStatus.valueOf( rs.getString( "status" ) ),
				rs.getInt( "play_count" ),
				new AudioPowerLevels(
					rs.getDouble( "power_bass" ),
					rs.getDouble( "power_mid" ),
					rs.getDouble( "power_treble" ) ),
				TrackEvaluation.ALL_GOOD );
		}
	}

	private final LinkedList<FileInfo> tracks = new LinkedList<>();
	private final LinkedList<HistoryInfo> history = new LinkedList<>();
	// When the first track in the queue started, in ms since the epoch.
	private long started;
}
