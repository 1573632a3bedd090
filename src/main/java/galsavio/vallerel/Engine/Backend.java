/*
 * Wraps the SQLite database behind the REST handlers, and holds the in-memory state they share:
 * the play queue, the login tokens and the set of visible users. Every public database method
 * hands a Work lambda to call, which opens a new connection from connStr; run then executes the
 * lambda in one transaction, committing on success and rolling back on an SQLException or
 * RuntimeException. The lambdas bind positional parameters to DbStatements' prepared statements
 * through query, update and value, and map rows with Reader callbacks. createDatabase builds the
 * schema and seeds the single settings row that settings() reads.
 */
package galsavio.vallerel.Engine;

import galsavio.vallerel.Interfaces.TrackEvaluation;
import galsavio.vallerel.Interfaces.TrackStatus;
import galsavio.vallerel.Persistence.CompressionSettings;
import galsavio.vallerel.Persistence.DbStatements;
import galsavio.vallerel.Persistence.FileInfo;
import galsavio.vallerel.Persistence.Mood;
import galsavio.vallerel.Persistence.SystemSettings;
import galsavio.vallerel.Persistence.UserInfo;
import galsavio.vallerel.Server.Rest.Handlers.CompressionSettingsList;
import galsavio.vallerel.Server.Rest.Handlers.MoodList;
import galsavio.vallerel.Server.Rest.Handlers.UserList;
import galsavio.vallerel.Server.Rest.Response.HistoryInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntUnaryOperator;

import lombok.SneakyThrows;

import app.vallerel.rest.LookupException;
import app.vallerel.rest.PlaylistException;

/**
 * The database behind every handler. Each call works in a DbStatements of its own, which it
 * commits and closes; calls take turns, as the server answers requests on several threads.
 */
public class Backend
{
	// The song_suck value of a megaSuck vote; suckMore and suckLess step by one.
	private static final int MEGA_SUCK = 1000;

	/**
	 * createDatabase runs these in order; IF NOT EXISTS lets it run again on an existing database
	 * without error or data loss, though a table that already exists keeps its old columns. The
	 * UNIQUE pairs mean a user holds at most one suck value per track, and one mood value per mood
	 * and track.
	 */
	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS users (\n" +
		" id INTEGER PRIMARY KEY,\n" +
		" name TEXT NOT NULL UNIQUE,\n" +
		" role TEXT NOT NULL,\n" +
		" password TEXT NOT NULL )",
		"CREATE TABLE IF NOT EXISTS settings (\n" +
		" mp3Root TEXT,\n" +
		" albumSegmentWeight REAL,\n" +
		" albumSegmentMaxlen INTEGER,\n" +
		" metadataFileName TEXT,\n" +
		" desiredQueueSize INTEGER,\n" +
		" compression INTEGER,\n" +
		" attenuationThreshold REAL,\n" +
		" attenuationMultiplier REAL,\n" +
		" contributorTimeout INTEGER,\n" +
		" maxFinishedPlaying INTEGER,\n" +
		" streamingServerUrl TEXT,\n" +
		" neverPlayThreshold INTEGER,\n" +
		" alwaysPlayThreshold INTEGER )",
		"CREATE TABLE IF NOT EXISTS mood (\n" +
		" id INTEGER PRIMARY KEY,\n" +
		" name TEXT NOT NULL )",
		"CREATE TABLE IF NOT EXISTS compression_settings (\n" +
		" id INTEGER PRIMARY KEY,\n" +
		" name TEXT NOT NULL,\n" +
		" ratio REAL,\n" +
		" attack REAL,\n" +
		" decay REAL,\n" +
		" gain REAL,\n" +
		" threshold REAL,\n" +
		" bass_tilt REAL,\n" +
		" mid_tilt REAL,\n" +
		" treble_tilt REAL )",
		"CREATE TABLE IF NOT EXISTS file_info (\n" +
		" filekey INTEGER PRIMARY KEY,\n" +
		" file_path TEXT NOT NULL UNIQUE,\n" +
		" artist TEXT,\n" +
		" album TEXT,\n" +
		" title TEXT,\n" +
		" track INTEGER,\n" +
		" genre TEXT,\n" +
		" length_seconds INTEGER,\n" +
		" status TEXT,\n" +
		" play_count INTEGER,\n" +
		" power_bass REAL,\n" +
		" power_mid REAL,\n" +
		" power_treble REAL,\n" +
		" randomizer INTEGER )",
		"CREATE TABLE IF NOT EXISTS song_suck (\n" +
		" user_id INTEGER,\n" +
		" track_ref INTEGER,\n" +
		" value INTEGER,\n" +
		" UNIQUE( user_id, track_ref ) )",
		"CREATE TABLE IF NOT EXISTS song_mood (\n" +
		" mood_id INTEGER,\n" +
		" user_id INTEGER,\n" +
		" track_ref INTEGER,\n" +
		" value INTEGER,\n" +
		" UNIQUE( mood_id, user_id, track_ref ) )",
		"CREATE TABLE IF NOT EXISTS active_mood ( mood_id INTEGER )",
		"CREATE TABLE IF NOT EXISTS jb_state ( last_cat_id INTEGER )" };

	/**
	 * Parameters in order are status, user id and suck threshold. A track is left out only when
	 * that user's value is above the threshold, so with threshold 0 a track at −1 still appears.
	 */
	private static final String SELECT_NON_SUCK_PATHS =
		"SELECT file_path FROM file_info\n" +
		"WHERE status = ?\n" +
		"AND filekey NOT IN (\n" +
		" SELECT track_ref FROM song_suck WHERE user_id = ? AND value > ? )\n" +
		"ORDER BY file_path";

	/**
	 * Parameters are mood id, user id and threshold. The join needs a vote row, so with threshold
	 * 0 only tracks voted yes (1) come back, not those voted no (−1) or never voted on.
	 */
	private static final String SELECT_MOOD_PATHS =
		"SELECT file_path FROM file_info\n" +
		"JOIN song_mood ON track_ref = filekey\n" +
		"WHERE mood_id = ? AND user_id = ? AND value > ?\n" +
		"ORDER BY file_path";

	/**
	 * One unit of database work, run in a single transaction; an SQLException it throws makes run
	 * roll back and rethrow.
	 */
	private interface Work<T>
	{
		T run( DbStatements db ) throws SQLException;
	}

	/**
	 * Maps the current row to one element; query advances the cursor and calls this once per row.
	 */
	private interface Reader<T>
	{
		T read( ResultSet rs ) throws SQLException;
	}

	/**
	 * Only stores the JDBC URL; no connection is opened until the first database call.
	 */
	public Backend( String connStr )
	{
		this.connStr = connStr;
	}

	/**
	 * Creates what is missing of the schema; a new database also gets its settings, its jb_state
	 * row and user 1, admin.
	 */
	public static void createDatabase( String connStr )
		throws ClassNotFoundException, SQLException
	{
		// Loads the SQLite JDBC driver so that DriverManager can resolve connStr.
		Class.forName( "org.sqlite.JDBC" );
		final Connection connection = DriverManager.getConnection( connStr );
		// The schema runs through a plain Statement before run wraps the connection, so it is not
		// part of the seeding transaction.
		try( Statement statement = connection.createStatement() )
		{
			for( String sql : SCHEMA )
			{
				statement.executeUpdate( sql );
			}
		}
		// Seeding happens in one transaction, so a failure leaves neither the settings row nor the
		// admin user half-written.
		run( connection, db -> {
			// An existing settings row marks a database that is already set up, so a second
			// createDatabase changes no data.
			if( settings( db ) != null )
			{
				return null;
			}
			try( Statement statement = db.connection.createStatement() )
			{
				statement.executeUpdate( "INSERT INTO settings DEFAULT VALUES" );
				statement.executeUpdate( "INSERT INTO jb_state DEFAULT VALUES" );
			}
			// Writes the defaults of a new SystemSettings into the blank row just inserted.
			updateSettings( db, new SystemSettings() );
			// The role is CAT and the password is admin; the row count becomes the lambda's
			// result.
			return update( db.insertUser, "admin", UserInfo.Role.CAT.name(), "admin" );
		} );
	}

	// Users and logins

	public UserInfo findUser( String name )
	{
		// Returns null rather than throwing when no user has that name.
		return call( db -> userByName( db, name ) );
	}

	/**
	 * @return the user when the password matches, else null; token is then the user's token
	 */
	public UserInfo login( String name, String password, String token )
	{
		// A failed login leaves the stored token unchanged.
		final UserInfo user = findUser( name );
		if( user == null || !user.getPassword().equals( password ) )
		{
			return null;
		}
		// Replacing the token means any earlier token of this user stops matching in
		// findUserByToken. Tokens live only in memory, so they are lost when this Backend goes
		// away.
		tokens.put( user.getId(), token );
		return user;
	}

	/**
	 * @return the user while token is the one that user's last login got, else null
	 */
	public UserInfo findUserByToken( int userId, String token )
	{
		// The id is widened to long because tokens is keyed by Long; an Integer key would never
		// match. The user is read fresh, so a deleted user gives null even with a valid token.
		return token.equals( tokens.get( (long)userId ) ) ? getUser( userId ) : null;
	}

	/**
	 * A duplicate id is ignored by the set; getStatus turns these ids into names.
	 */
	public void makeVisible( long id )
	{
		visibleUsers.add( id );
	}

	public void makeInvisible( long id )
	{
		visibleUsers.remove( id );
	}

	public UserList getUserList()
	{
		return call( db -> query( new UserList(), db.selectAllUsers, Backend::readUser ) );
	}

	public List<UserInfo> getUsers()
		throws SQLException
	{
		return getUserList();
	}

	/**
	 * Null when no row has that id; first keeps only the first row.
	 */
	public UserInfo getUser( long id )
	{
		return call( db -> first( query( new UserList(), db.selectUserById, Backend::readUser, id ) ) );
	}

	/**
	 * The returned UserInfo carries the id SQLite assigned, read from the last insert on the same
	 * connection and transaction; any id in ui is ignored.
	 */
	public UserInfo createUser( UserInfo ui )
	{
		return call( db -> {
			update( db.insertUser, ui.getName(), ui.getRole().name(), ui.getPassword() );
			return new UserInfo( ui.getName(), db.getLastInsertId(), ui.getRole(), ui.getPassword() );
		} );
	}

	/**
	 * Matches the row by ui's id; an id with no row updates nothing and raises no error.
	 */
	public void updateUser( UserInfo ui )
	{
		call( db -> update( db.updateUser, ui.getName(), ui.getRole().name(), ui.getPassword(), ui.getId() ) );
	}

	public void deleteUser( long id )
	{
		call( db -> update( db.deleteUser, id ) );
	}

	// Settings

	public SystemSettings getSystemSettings()
	{
		return call( Backend::settings );
	}

	/**
	 * Writing and re-reading in one transaction means the result is what the database holds after
	 * the write, not the object passed in.
	 */
	public SystemSettings updateSystemSettings( SystemSettings ss )
	{
		return call( db -> {
			updateSettings( db, ss );
			return settings( db );
		} );
	}

	// Moods

	public MoodList getMoodList()
	{
		return call( db -> query( new MoodList(), db.selectAllMoods, Backend::readMood ) );
	}

	public Mood getMood( long id )
	{
		return call( db -> first( query( new MoodList(), db.selectMoodById, Backend::readMood, id ) ) );
	}

	/**
	 * The new mood carries the id SQLite assigned within this transaction.
	 */
	public Mood createMood( long userId, String name )
	{
		return call( db -> {
			update( db.insertMood, name );
			return new Mood( name, db.getLastInsertId() );
		} );
	}

	public void updateMood( long userId, Mood mood )
	{
		call( db -> update( db.updateMood, mood.getName(), mood.getId() ) );
	}

	public void deleteMood( long userId, long id )
	{
		// The mood's votes are deleted before the mood, both in one transaction, so no song_mood
		// row is left pointing at it; the row counts are added only to give the lambda a value.
		call( db -> update( db.deleteSongMoodsByMood, id ) + update( db.deleteMood, id ) );
	}

	/**
	 * Makes these moods the active ones.
	 */
	public void setMoodList( long userId, MoodList moods )
	{
		// Clearing and refilling in one transaction means no reader sees a half-replaced set. An
		// empty list leaves no active moods, and an id listed twice is stored twice, as
		// active_mood has no unique constraint.
		call( db -> {
			update( db.clearActiveMoods );
			for( Mood mood : moods )
			{
				update( db.insertActiveMood, mood.getId() );
			}
			return null;
		} );
	}

	// Compression settings

	public CompressionSettingsList getCompressionSettingsList()
	{
		return call( db -> query( new CompressionSettingsList(), db.selectAllCompressionSettings,
			Backend::readCompressionSettings ) );
	}

	public CompressionSettings getCompressionSettings( long id )
	{
		return call( db -> first( query( new CompressionSettingsList(), db.selectCompressionSettingsById,
			Backend::readCompressionSettings, id ) ) );
	}

	public CompressionSettings createCompressionSettings( CompressionSettings cs )
	{
		return call( db -> {
			update( db.insertCompressionSettings, cs.getName(), cs.getRatio(), cs.getAttack(),
				cs.getDecay(), cs.getGain(), cs.getThreshold() );
			// The insert takes no tilts: they go in with the update.
			final CompressionSettings created = new CompressionSettings( db.getLastInsertId(),
				cs.getName(), cs.getRatio(), cs.getAttack(), cs.getDecay(), cs.getGain(),
				cs.getThreshold(), cs.getBassTilt(), cs.getMidTilt(), cs.getTrebleTilt() );
			// The update matches the row by the id from getLastInsertId, so it has to follow the
			// insert on the same connection.
			updateCompressionSettings( db, created );
			return created;
		} );
	}

	/**
	 * Matches by cs's id; an id with no row updates nothing.
	 */
	public void updateCompressionSettings( CompressionSettings cs )
	{
		call( db -> updateCompressionSettings( db, cs ) );
	}

	public void deleteCompressionSettings( long id )
	{
		call( db -> update( db.deleteCompressionSettings, id ) );
	}

	// The library

	public boolean isKnownFile( String relPath )
		throws SQLException
	{
		// The reader maps each row to 1 only so it can be counted; any row for relPath makes the
		// file known.
		return call( db -> !query( new ArrayList<>(), db.selectFileExistsByPath, rs -> 1, relPath ).isEmpty() );
	}

	/**
	 * A known file found again is OK.
	 */
	public void refreshKnownFile( String relPath )
		throws SQLException
	{
		// An unknown path matches no row and changes nothing.
		call( db -> update( db.updateStatusByPath, TrackStatus.OK.name(), relPath ) );
	}

	public void addFile( FileInfo info )
		throws SQLException
	{
		// The power levels are stored as three separate columns; info.status must not be null, as
		// its name is stored.
		call( db -> update( db.insertFileInfo, info.path, info.artist, info.album, info.title,
			info.track, info.genre, info.lengthSeconds, info.status.name(), info.playCount,
			info.powerLevels.getBass(), info.powerLevels.getMid(), info.powerLevels.getTreble() ) );
	}

	// Playlists

	/**
	 * The paths in file_info are relative to mp3Root, so the playlists go there.
	 */
	public Path getM3uDirectory()
		throws SQLException
	{
		// Settings are read in their own transaction. An empty mp3Root is refused because
		// Paths.get would turn it into a relative, empty path.
		final String mp3Root = getSystemSettings().mp3Root;
		if( mp3Root == null || mp3Root.isEmpty() )
		{
			throw new PlaylistException( "mp3Root is not set" );
		}
		return Paths.get( mp3Root );
	}

	/**
	 * @return the paths of the OK tracks that don't suck for that user
	 */
	public List<String> getNonSuckList( String username )
		throws SQLException
	{
		return call( db -> {
			// The user is looked up first, so an unknown name throws LookupException and rolls
			// back before any track query.
			final long userId = userId( db, username );
			// This statement is prepared for each call and closed by the try, unlike the
			// DbStatements ones, which are not closed here.
			try( PreparedStatement statement = db.connection.prepareStatement( SELECT_NON_SUCK_PATHS ) )
			{
				// Binding OK, the user's id and 0 leaves out every track this user rated 1 or
				// more.
				return query( new ArrayList<>(), statement, rs -> rs.getString( 1 ),
					TrackStatus.OK.name(), userId, 0 );
			}
		} );
	}

	/**
	 * @return for each mood, the tracks that user voted yes for
	 */
	public List<MoodPlaylist> getMoodPlaylists( String username )
	{
		return call( db -> {
			final long userId = userId( db, username );
			final List<MoodPlaylist> playlists = new ArrayList<>();
			// One statement serves every mood, since bind overwrites all three parameters each
			// time; a mood with no yes votes still yields an empty playlist.
			try( PreparedStatement statement = db.connection.prepareStatement( SELECT_MOOD_PATHS ) )
			{
				for( Mood mood : query( new MoodList(), db.selectAllMoods, Backend::readMood ) )
				{
					playlists.add( new MoodPlaylist( mood.getName(), query( new ArrayList<>(),
						statement, rs -> rs.getString( 1 ), mood.getId(), userId, 0 ) ) );
				}
			}
			return playlists;
		} );
	}

	// The queue, its history, and votes

	/**
	 * @return the queue with that user's evaluations, the active moods and the visible users
	 */
	public Map<String, Object> getStatus( long userId )
	{
		// Advancing the queue here makes each poll move finished tracks to the history and refill
		// the queue before reporting it.
		return call( db -> {
			final List<FileInfo> tracks = new ArrayList<>();
			// The queue is shared by all users, so each track's evaluation is attached per call,
			// for the asking user only.
			for( FileInfo track : queue.update( db, settings( db ), System.currentTimeMillis() ) )
			{
				tracks.add( track.withEvaluation( evaluate( db, userId, track.id ) ) );
			}
			final MoodList activeMoods = new MoodList();
			// Each active id is looked up on its own; an id whose mood row was deleted adds
			// nothing.
			for( long moodId : activeMoodIds( db ) )
			{
				query( activeMoods, db.selectMoodById, Backend::readMood, moodId );
			}
			final List<String> visible = new ArrayList<>();
			// An id with no users row adds no name, so a deleted user still marked visible is
			// skipped.
			for( long id : visibleUsers )
			{
				query( visible, db.selectUserById, rs -> rs.getString( "name" ), id );
			}
			// LinkedHashMap keeps the keys in insertion order: queue, activeMoods, visibleUsers.
			final Map<String, Object> status = new LinkedHashMap<>();
			status.put( "queue", tracks );
			status.put( "activeMoods", activeMoods );
			status.put( "visibleUsers", visible );
			return status;
		} );
	}

	/**
	 * @return what finished since then, newest first, with that user's evaluations
	 */
	public List<HistoryInfo> getHistory( long userId, long since )
	{
		return call( db -> {
			// Updating first makes tracks that finished since the last poll show up in this
			// answer.
			queue.update( db, settings( db ), System.currentTimeMillis() );
			final List<HistoryInfo> history = new ArrayList<>();
			for( HistoryInfo played : queue.history() )
			{
				// The comparison includes equality, so a track that finished exactly at since is
				// returned.
				if( played.finished >= since )
				{
					history.add( new HistoryInfo( played.track.withEvaluation(
						evaluate( db, userId, played.track.id ) ), played.finished ) );
				}
			}
			return history;
		} );
	}

	// fromStatus: the vote came from the status, so a track that no longer suits the voter
	// leaves the queue.

	public void voteSuckMore( long userId, long trackId, boolean fromStatus )
	{
		// Adds one to the stored value, starting from 0 when there is no row: a fresh track goes
		// to 1, a megaSuck one to 1001.
		voteSuck( userId, trackId, value -> value + 1, fromStatus );
	}

	public void voteSuckLess( long userId, long trackId )
	{
		// Values may go below zero (two calls on a fresh track store −2); fromStatus is false, so
		// the queue is never touched.
		voteSuck( userId, trackId, value -> value - 1, false );
	}

	public void voteMegaSuck( long userId, long trackId, boolean fromStatus )
	{
		// Overwrites any earlier value with MEGA_SUCK, whatever it was.
		voteSuck( userId, trackId, value -> MEGA_SUCK, fromStatus );
	}

	public void voteMoodYes( long userId, long moodId, long trackId, boolean fromStatus )
	{
		// Unlike the suck votes, the stored value is a fixed 1 and does not depend on the old one.
		voteMood( userId, moodId, trackId, 1, fromStatus );
	}

	public void voteMoodNo( long userId, long moodId, long trackId, boolean fromStatus )
	{
		// Stores −1, which makes the track unsuited whenever this mood is active.
		voteMood( userId, moodId, trackId, -1, fromStatus );
	}

	private void voteSuck( long userId, long trackId, IntUnaryOperator vote, boolean fromStatus )
	{
		// Reading the old value and writing the new one happen inside one synchronized call, so
		// two concurrent votes cannot both start from the same old value.
		call( db -> {
			final int value = vote.applyAsInt( value( db.selectSongSuck, userId, trackId ) );
			update( db.upsertSongSuck, userId, trackId, value, value );
			// Runs after the write, in the same transaction, so the check sees the new vote.
			leaveQueueIfUnsuited( db, userId, trackId, fromStatus );
			return null;
		} );
	}

	private void voteMood( long userId, long moodId, long trackId, int value, boolean fromStatus )
	{
		call( db -> {
			update( db.upsertSongMood, moodId, userId, trackId, value, value );
			leaveQueueIfUnsuited( db, userId, trackId, fromStatus );
			return null;
		} );
	}

	/**
	 * A track no longer suits a user who finds it sucks or said no to one of the active moods.
	 */
	private void leaveQueueIfUnsuited( DbStatements db, long userId, long trackId, boolean fromStatus )
		throws SQLException
	{
		// A vote not made from the status never changes the queue.
		if( !fromStatus )
		{
			return;
		}
		// A track suits only while the suck value is 0 or below; a missing row reads as 0.
		boolean suits = value( db.selectSongSuck, userId, trackId ) <= 0;
		for( long moodId : activeMoodIds( db ) )
		{
			// A no (−1) in any active mood makes the track unsuited, while a missing vote reads as
			// 0 and keeps it. With no active moods, only the suck value counts.
			suits &= value( db.selectSongMood, moodId, userId, trackId ) >= 0;
		}
		if( !suits )
		{
			// Removing the playing track starts the next one at now.
			queue.remove( trackId, System.currentTimeMillis() );
		}
	}

	private static TrackEvaluation evaluate( DbStatements db, long userId, long trackId )
		throws SQLException
	{
		// Example: 0 or below gives ALL_GOOD, 1 to 999 gives SUCKS, and 1000 or more gives
		// MEGA_SUCKS.
		final int suck = value( db.selectSongSuck, userId, trackId );
		if( suck >= MEGA_SUCK )
		{
			return TrackEvaluation.MEGA_SUCKS;
		}
		return suck > 0 ? TrackEvaluation.SUCKS : TrackEvaluation.ALL_GOOD;
	}

	// Helpers

	@SneakyThrows
	private synchronized <T> T call( Work<T> work )
	{
		// Being synchronized, all database calls on one Backend run one at a time; @SneakyThrows
		// lets getConnection's SQLException through without a throws clause.
		return run( DriverManager.getConnection( connStr ), work );
	}

	/**
	 * Runs the work in one transaction on that connection, and closes it.
	 */
	@SneakyThrows
	private static <T> T run( Connection connection, Work<T> work )
	{
		// The lambdas reach the connection and its statements only through db.
		final DbStatements db = new DbStatements( connection );
		try
		{
			final T result = work.run( db );
			// Commits only after the work returns, so a failure part way leaves no partial writes.
			db.commit();
			return result;
		}
		catch( SQLException | RuntimeException e )
		{
			// A RuntimeException such as LookupException also rolls back, and is then rethrown
			// unchanged.
			db.rollback();
			throw e;
		}
		finally
		{
			if( !db.isRolledBack() )
			{
				db.close();
			}
		}
	}

	/**
	 * Appends to the list it is given and returns that list, so callers choose the type (UserList,
	 * MoodList) and can pour several queries into one list, as getStatus does.
	 */
	private static <T, L extends List<T>> L query(
		L list,
		PreparedStatement statement,
		Reader<T> reader,
		Object... params )
		throws SQLException
	{
		bind( statement, params );
		try( ResultSet rs = statement.executeQuery() )
		{
			while( rs.next() )
			{
				list.add( reader.read( rs ) );
			}
		}
		return list;
	}

	private static int update( PreparedStatement statement, Object... params )
		throws SQLException
	{
		bind( statement, params );
		return statement.executeUpdate();
	}

	private static void bind( PreparedStatement statement, Object... params )
		throws SQLException
	{
		// JDBC parameter indexes start at 1, so params[0] binds the first placeholder.
		for( int i = 0; i < params.length; i++ )
		{
			statement.setObject( i + 1, params[i] );
		}
	}

	/**
	 * Null for an empty list; any rows after the first are ignored.
	 */
	private static <T> T first( List<T> list )
	{
		return list.isEmpty() ? null : list.get( 0 );
	}

	/**
	 * @return the first column of the first row, 0 when there is none
	 */
	private static int value( PreparedStatement statement, Object... params )
		throws SQLException
	{
		// A missing row, a stored 0 and an SQL NULL all read as 0, which the vote code treats as
		// no vote.
		final Integer value = first( query( new ArrayList<>(), statement, rs -> rs.getInt( 1 ), params ) );
		return value == null ? 0 : value;
	}

	private static List<Long> activeMoodIds( DbStatements db )
		throws SQLException
	{
		// Read fresh on each use, so a vote always checks the current active set.
		return query( new ArrayList<>(), db.selectActiveMoods, rs -> rs.getLong( "mood_id" ) );
	}

	/**
	 * Throws LookupException instead of returning a sentinel, so the caller's transaction rolls
	 * back.
	 */
	private static long userId( DbStatements db, String username )
		throws SQLException
	{
		final UserInfo user = userByName( db, username );
		if( user == null )
		{
			throw new LookupException( "No such user: " + username );
		}
		return user.getId();
	}

	private static UserInfo userByName( DbStatements db, String name )
		throws SQLException
	{
		return first( query( new UserList(), db.selectUserByName, Backend::readUser, name ) );
	}

	/**
	 * Reads only the first settings row; null when the table is empty, which createDatabase uses
	 * to tell a new database. NULL numeric columns read as 0.
	 */
	private static SystemSettings settings( DbStatements db )
		throws SQLException
	{
		return first( query( new ArrayList<>(), db.selectSettings, rs -> {
			final SystemSettings ss = new SystemSettings();
			ss.mp3Root = rs.getString( "mp3Root" );
			ss.albumSegmentWeight = rs.getDouble( "albumSegmentWeight" );
			ss.albumSegmentMaxlen = rs.getInt( "albumSegmentMaxlen" );
			ss.metadataFileName = rs.getString( "metadataFileName" );
			ss.desiredQueueSize = rs.getInt( "desiredQueueSize" );
			ss.compression = rs.getLong( "compression" );
			ss.attenuationThreshold = rs.getDouble( "attenuationThreshold" );
			ss.attenuationMultiplier = rs.getDouble( "attenuationMultiplier" );
			ss.contributorTimeout = rs.getInt( "contributorTimeout" );
			ss.maxFinishedPlaying = rs.getInt( "maxFinishedPlaying" );
			ss.streamingServerUrl = rs.getString( "streamingServerUrl" );
			ss.neverPlayThreshold = rs.getInt( "neverPlayThreshold" );
			ss.alwaysPlayThreshold = rs.getInt( "alwaysPlayThreshold" );
			return ss;
		} ) );
	}

	/**
	 * Binds the thirteen fields by position, so their order must match the placeholders of
	 * updateSettings.
	 */
	private static int updateSettings( DbStatements db, SystemSettings ss )
		throws SQLException
	{
		return update( db.updateSettings, ss.mp3Root, ss.albumSegmentWeight, ss.albumSegmentMaxlen,
			ss.metadataFileName, ss.desiredQueueSize, ss.compression, ss.attenuationThreshold,
			ss.attenuationMultiplier, ss.contributorTimeout, ss.maxFinishedPlaying,
			ss.streamingServerUrl, ss.neverPlayThreshold, ss.alwaysPlayThreshold );
	}

	/**
	 * The id is bound last, after the nine value columns, to match the row.
	 */
	private static int updateCompressionSettings( DbStatements db, CompressionSettings cs )
		throws SQLException
	{
		return update( db.updateCompressionSettings, cs.getName(), cs.getRatio(), cs.getAttack(),
			cs.getDecay(), cs.getGain(), cs.getThreshold(), cs.getBassTilt(), cs.getMidTilt(),
			cs.getTrebleTilt(), cs.getId() );
	}

	/**
	 * Role.valueOf throws IllegalArgumentException for a role string that is not a constant name,
	 * which fails the whole query.
	 */
	private static UserInfo readUser( ResultSet rs )
		throws SQLException
	{
		return new UserInfo( rs.getString( "name" ), rs.getLong( "id" ),
			UserInfo.Role.valueOf( rs.getString( "role" ) ), rs.getString( "password" ) );
	}

	private static Mood readMood( ResultSet rs )
		throws SQLException
	{
		return new Mood( rs.getString( "name" ), rs.getLong( "id" ) );
	}

	private static CompressionSettings readCompressionSettings( ResultSet rs )
		throws SQLException
	{
		return new CompressionSettings( rs.getLong( "id" ), rs.getString( "name" ),
			rs.getDouble( "ratio" ), rs.getDouble( "attack" ), rs.getDouble( "decay" ),
			rs.getDouble( "gain" ), rs.getDouble( "threshold" ), rs.getDouble( "bass_tilt" ),
			rs.getDouble( "mid_tilt" ), rs.getDouble( "treble_tilt" ) );
	}

	/**
	 * JDBC URL; call opens a new connection from it for every database call.
	 */
	private final String connStr;
	/**
	 * Shared by all users and held only in memory; every access happens inside call, so it is
	 * synchronized.
	 */
	private final PlayQueue queue = new PlayQueue();
	// A user's token from their last login
	private final Map<Long, String> tokens = new ConcurrentHashMap<>();
	/**
	 * A concurrent set, because makeVisible and makeInvisible change it without holding call's
	 * lock while getStatus reads it.
	 */
	private final Set<Long> visibleUsers = ConcurrentHashMap.newKeySet();
}
