/*
 * Background task that rewrites playlist files in the backend's m3u directory. After a 5-second
 * delay it goes through all users. For each user whose isACat() is true, except the one named
 * 'admin', it writes a non-suck playlist and one playlist per mood. It then sleeps a day before
 * repeating.
 */
package galsavio.vallerel.Server;

import galsavio.vallerel.Engine.Backend;
import galsavio.vallerel.Engine.MoodPlaylist;
import galsavio.vallerel.Persistence.UserInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.vallerel.rest.LookupException;
import app.vallerel.rest.PlaylistException;

class M3uWriter
	implements Runnable
{
	private static final Logger LOG =
		LoggerFactory.getLogger( M3uWriter.class.getName() );

	M3uWriter( Backend backend )
	{
		this.backend = backend;
	}

	@Override
	public void run()
	{
		// An interrupt ends the loop. A pass that fails with one of the caught exceptions skips
		// the day-long sleep and retries after the 5-second delay.
		while( !Thread.currentThread().isInterrupted() )
		{
			//noinspection CatchMayIgnoreException
			try
			{
				// Short delay before each pass.
				Thread.sleep( 5000 );

				// For each user...
				final Path m3uPath = backend.getM3uDirectory();
				final List<UserInfo> infos = backend.getUsers();
				for( UserInfo userInfo : infos )
				{
					if( userInfo.isACat() )
					{
						final String username = userInfo.getName();
						if (!username.equals("admin")) {
							// generate their non-suck m3u file
							final File m3uFile = new File(m3uPath.toFile(), username + "-nonsuck.m3u");
							final List<String> nonsuck = this.backend.getNonSuckList(username);
							writeM3u(m3uFile, nonsuck);

							// Generate mood playlists for this user, too
							writeMoodPlaylists(backend, username, m3uPath);
						}
					}
				}

				// Run again once a day.
				Thread.sleep( 24*60*60*1000 );
			}
			catch( InterruptedException e )
			{
				LOG.debug( "Interrupted", e );
				// Catching InterruptedException clears the flag, so it is set again for whoever
				// owns the thread.
				Thread.currentThread().interrupt();
				return;
			}
			catch( SQLException | IOException | PlaylistException | LookupException e )
			{
				LOG.error( "Problem while writing m3u files", e );
			}
		}
	}

	private void writeMoodPlaylists(Backend backend, String username, Path m3uPath) {
		final List<MoodPlaylist> moodPlaylists = backend.getMoodPlaylists(username);
		for( MoodPlaylist moodPlaylist : moodPlaylists )
		{
			// A path separator in the name would put the file outside m3uPath.
			final String moodName = moodPlaylist.moodName.replaceAll( "[/\\\\]", "_" );
			// Example: user 'bob' and mood 'Rock/Pop' give 'bob-m-Rock_Pop.m3u'. An IOException on
			// one file is logged and the other moods are still written.
			final String m3uFileName = username + "-m-" + moodName + ".m3u";
			final File playlistFile = new File( m3uPath.toFile(), m3uFileName );

			try
			{
				writeM3u(playlistFile, moodPlaylist.files);
			}
			catch (IOException exception)
			{
				LOG.error( "Exception creating '{}': {}",
						playlistFile.toString(),
						exception );
			}
		}
	}

	private static void writeM3u( File file, List<String> filenames )
		throws IOException
	{
		LOG.info( "_writeM3u: {}", file.toString() );
		// FileWriter replaces any existing file and uses the platform default charset. The file
		// holds the '#EXTM3U' header followed by one line per entry, each ended by the platform
		// line separator.
		try( BufferedWriter w = new BufferedWriter( new FileWriter(file) ) )
		{
			w.write( "#EXTM3U" );
			w.newLine();
			for( String line : filenames )
			{
				w.write( line );
				w.newLine();
			}
		}
	}

	private final Backend backend;
}
