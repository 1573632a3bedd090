/*
 * Walks a directory tree as a file visitor and registers audio files with the backend. A regular
 * file is processed when it is at least 15 seconds old and FileTypeDetector classes it as MP3 or
 * Ogg by its name. Its path is made relative to root, and if the backend already knows that path
 * the file is only refreshed. Otherwise jaudiotagger reads its tags and header and a new FileInfo
 * is added. Failures on one file are logged and the walk goes on, while an interrupt of the
 * walking thread ends it.
 */
package galsavio.vallerel.Server;

import galsavio.vallerel.Engine.Backend;
import galsavio.vallerel.Interfaces.TrackEvaluation;
import galsavio.vallerel.Interfaces.TrackStatus;
import galsavio.vallerel.Persistence.AudioPowerLevels;
import galsavio.vallerel.Persistence.FileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.SQLException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.vallerel.rest.FileTypeDetector;
import app.vallerel.rest.LookupException;

public class FileScanner
	extends SimpleFileVisitor<Path>
{
	private static final Logger LOG = LoggerFactory.getLogger( FileScanner.class.getName() );

	FileScanner( Backend backend, Path root )
	{
		this.backend = backend;
		this.root = root;
	}

	private FileVisitResult visitEntry(
		Path file,
		BasicFileAttributes attr )
	{
		// TODO: Should this be fatal?
		if( Thread.currentThread().isInterrupted() )
		{
			// TERMINATE stops the whole walk; the interrupt flag is left set for the caller.
			return FileVisitResult.TERMINATE;
		}

		// attr reports a link only when the walk does not follow links; such entries are logged
		// and skipped.
		if( attr.isSymbolicLink() )
		{
				LOG.debug( "Skipping symbolic link: {}", file );
		}
		else if( attr.isRegularFile() )
		{
			try
			{
				final File f = file.toFile();

				// Skip files that are too new.
				// TODO make this a config entry
				final long now = System.currentTimeMillis();
				final int ageLimit = 15*1000;
				final long age = now - f.lastModified();
				// Example: a file written 10 seconds ago has age 10000, below 15000, so it is
				// skipped on this pass. If lastModified cannot be read it returns 0, which makes
				// age huge, so the file is not skipped.
				if (age < ageLimit) {
					LOG.debug("Too young: {}", f);
					return FileVisitResult.CONTINUE;
				}

				switch( FileTypeDetector.detect( f.getName() ) )
				{
					case FileType_Mp3:
					case FileType_ogg:
					{
						try
						{
							indexFile( file );
						}
						catch( CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException e )
						{
							LOG.warn("Could not get properties for audio file", e);
						}
						break;
					}
					case FileType_Unknown:
					default:
					{
						LOG.debug("Ignoring unknown file type {}", f.getName());
					}
				}
			}
			catch( SQLException | LookupException e )
			{
				LOG.error("Error processing file", e);
			} catch( Exception e) {
				LOG.error("Unexpected exception processing file", e);
				// OK, don't raise here - we want to continue processing.
			}
		}
		else
		{
			LOG.debug( "Skipping: {}", file );
		}

		return FileVisitResult.CONTINUE;
	}

	private String relativePath( Path file )
		throws LookupException
	{
		// Example: with root /music, the file /music/a/../b.mp3 relativizes to a/../b.mp3 and
		// normalizes to b.mp3. A file outside root would start with '..' and is rejected.
		final Path p = root.relativize( file );
		final Path normalized = p.normalize();
		if( normalized.getNameCount() <= 0 )
		{
			throw new LookupException( "Scanner found a file with no name?" );
		}

		if( normalized.getName( 0 ).toString().equals( ".." ) )
		{
			throw new LookupException( "Scanner found a file name that starts with '..'?" );
		}

		return normalized.toString();
	}

	private void indexFile( Path file )
		throws CannotReadException, IOException, TagException, ReadOnlyFileException,
			InvalidAudioFrameException, SQLException, LookupException
	{
		final String relPath = relativePath( file );

		// Known files are not re-read; refreshKnownFile is their whole handling.
		if( this.backend.isKnownFile( relPath ) )
		{
			this.backend.refreshKnownFile( relPath );
			return;
		}

		LOG.debug( "adding '{}'", relPath );
		AudioFile audioFile;
		Tag tag;
		try
		{
			// An InvalidAudioFrameException from the read falls through to the file-name fallback
			// below. The other read and tag exceptions propagate to visitEntry, which logs them.
			audioFile = AudioFileIO.read( file.toFile() );
			tag = audioFile.getTag();
		}
		catch( InvalidAudioFrameException iafe )
		{
			audioFile = null;
			tag = null;
		}

		if( audioFile == null || tag == null )
		{
			// Last resort: Just create file info with file name as title.
			final FileInfo info = new FileInfo(
				0, // auto assigned ID
				relPath,
				"",
				"",
				file.getFileName().toString(), // title
				0, // track
				"", // genre
				0, // length
				TrackStatus.OK,
				0, // play count
				new AudioPowerLevels(),
				TrackEvaluation.ALL_GOOD );

			this.backend.addFile(info);
			return;
		}

		final AudioHeader header = audioFile.getAudioHeader();

		// All tag getters may return null, so we have to protect against that.
		String title = tag.getFirst( FieldKey.TITLE );
		if( title == null || title.isEmpty() )
		{
			// No song title - use the file name instead.
			title = file.toFile().getName();
			LOG.info( "Song title is empty, using file name: '{}'", title );
		}
		String genre = tag.getFirst( FieldKey.GENRE );
		// Only null is replaced: a missing genre becomes 'unknown', but an empty one is stored as
		// empty.
		if( genre == null )
		{
			genre = "unknown";
		}
		String artist = tag.getFirst( FieldKey.ARTIST );
		if( artist == null )
		{
			artist = "";
		}
		String album = tag.getFirst( FieldKey.ALBUM );
		if( album == null )
		{
			album = "";
		}
		String trackNo = tag.getFirst( FieldKey.TRACK );
		int trackNoInt = 0;
		// Examples: '7' gives 7 and '07' gives 7, while '7/12' fails to parse and gives 0.
		if( trackNo != null && !trackNo.isEmpty() )
		{
			trackNoInt = parseIntOrZero( trackNo, 0 );
		}
		// Track length in whole seconds, as reported by the audio header.
		int lengthSeconds = header.getTrackLength();

		final FileInfo info = new FileInfo(
			0, // auto assigned ID
			relPath,
			artist,
			album,
			title,
			trackNoInt,
			genre,
			lengthSeconds,
			TrackStatus.OK,
			0, // play count
			new AudioPowerLevels(),
			TrackEvaluation.ALL_GOOD );

		this.backend.addFile( info );
	}

	/**
	 * Logs the NumberFormatException and returns 0 when s is not a plain decimal int.
	 */
	private static int parseIntOrZero( String s, int defValue )
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch( NumberFormatException e )
		{
			LOG.info("Tag contents were not an int, defaulting", e);
			return 0;
		}
	}

	/**
	 * Only files are routed through visitEntry; directories use the SimpleFileVisitor defaults,
	 * which continue the walk.
	 */
	@Override
	public FileVisitResult visitFile(
		Path file,
		BasicFileAttributes attr )
	{
		return visitEntry(file, attr);
	}

	private final Backend backend;
	private final Path root;
}
