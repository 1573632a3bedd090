package galsavio.vallerel.Persistence;

import galsavio.vallerel.Interfaces.TrackEvaluation;
import galsavio.vallerel.Interfaces.TrackStatus;

/**
 * One row of file_info, with what the user asking thinks of it.
 */
public class FileInfo
{
	public FileInfo(
		long id,
		String path,
		String artist,
		String album,
		String title,
		int track,
		String genre,
		int lengthSeconds,
		TrackStatus status,
		int playCount,
		AudioPowerLevels powerLevels,
		TrackEvaluation evaluation )
	{
		this.id = id;
		this.path = path;
		this.artist = artist;
		this.album = album;
		this.title = title;
		this.track = track;
		this.genre = genre;
		this.lengthSeconds = lengthSeconds;
		this.status = status;
		this.playCount = playCount;
		this.powerLevels = powerLevels;
		this.evaluation = evaluation;
	}

	public FileInfo withEvaluation( TrackEvaluation evaluation )
	{
		return new FileInfo( id, path, artist, album, title, track, genre,
			lengthSeconds, status, playCount, powerLevels, evaluation );
	}

	// Fields; id is the table's filekey
	public final long id;
	public final String path;
	public final String artist;
	public final String album;
	public final String title;
	public final int track;
	public final String genre;
	public final int lengthSeconds;
	public final TrackStatus status;
	public final int playCount;
	public final AudioPowerLevels powerLevels;
	public final TrackEvaluation evaluation;
}
