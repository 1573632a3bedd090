/*
 * Wraps one JDBC connection and prepares every statement the persistence layer uses up front. Most
 * statements are public fields that callers bind and execute directly. The constructor switches
 * off auto-commit, so all executions through one instance form a single transaction. That
 * transaction ends with commit, or with rollback, which also closes the statements and the
 * connection. The SQL relies on SQLite features such as last_insert_rowid(), random() and ON
 * CONFLICT upserts. getLastInsertId reads the key of the latest insert on this same connection, so
 * it must be called on the instance that ran the insert.
 */
package galsavio.vallerel.Persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import app.vallerel.rest.LookupException;

public final class DbStatements {
    /**
     * Public so callers can reach the connection directly; close releases it.
     */
    public final Connection connection;

    public DbStatements(Connection connection) throws SQLException {
        this.connection = connection;
        // With auto-commit off, nothing written through these statements becomes durable until
        // commit is called. If preparing any statement below fails, the SQLException leaves the
        // constructor.
        connection.setAutoCommit( false );

        this.selectLastInsertId = connection.prepareStatement(
                "SELECT last_insert_rowid()" );

        // The database assigns the id column. Read it back with getLastInsertId before another
        // insert runs on this connection.
        this.insertUser = connection.prepareStatement(
                "INSERT INTO users\n" +
                "( name, role, password )\n" +
                "VALUES\n" +
                "( ?, ?, ? )\n" +
                ";" );

        // Parameters bind in the order name, role, password, then the id of the row to change.
        this.updateUser = connection.prepareStatement(
                "UPDATE users\n" +
                "SET\n" +
                " name = ?,\n" +
                " role = ?,\n" +
                " password = ?\n" +
                "WHERE\n" +
                " id = ?\n" +
                ";" );

        // Names its four columns explicitly, while selectUserById below returns every column
        // through SELECT *.
        this.selectUserByName = connection.prepareStatement(
                "SELECT id, name, role, password\n" +
                "FROM users\n" +
                "WHERE name = ?");

        this.selectUserById = connection.prepareStatement(
                "SELECT *\n" +
                "FROM users\n" +
                "WHERE id = ?" );

        // COLLATE NOCASE sorts without regard to case, so 'bob' comes before 'Carol' instead of
        // after it as binary order would put it.
        this.selectAllUsers = connection.prepareStatement(
                "SELECT id, name, role, password\n" +
                "FROM users\n" +
                "ORDER BY name COLLATE NOCASE" );

        this.deleteUser = connection.prepareStatement(
                "DELETE FROM users\n" +
                "WHERE id = ?" );

        // Has no WHERE clause, so it changes every row of settings, while selectSettings reads
        // only one row through LIMIT 1. Thirteen parameters bind in the order of the SET list,
        // from mp3Root first to alwaysPlayThreshold last.
        this.updateSettings = connection.prepareStatement(
                "UPDATE settings\n" +
                "SET\n" +
                " mp3Root = ?,\n" +
                " albumSegmentWeight = ?,\n" +
                " albumSegmentMaxlen = ?,\n" +
                " metadataFileName = ?,\n" +
                " desiredQueueSize = ?,\n" +
                " compression = ?,\n" +
                " attenuationThreshold = ?,\n" +
                " attenuationMultiplier = ?,\n" +
                " contributorTimeout = ?,\n" +
                " maxFinishedPlaying = ?,\n" +
                " streamingServerUrl = ?,\n" +
                " neverPlayThreshold = ?,\n" +
                " alwaysPlayThreshold = ?" );

        this.selectSettings = connection.prepareStatement(
                "SELECT *\n" +
                "FROM settings\n" +
                "LIMIT 1" );

        this.insertMood = connection.prepareStatement(
                "INSERT INTO mood\n" +
                "( name )\n" +
                "VALUES\n" +
                "( ? )\n" +
                ";" );

        this.updateMood = connection.prepareStatement(
                "UPDATE mood\n" +
                "SET name = ?\n" +
                "WHERE id = ?" );

        this.deleteMood = connection.prepareStatement(
                "DELETE FROM mood\n" +
                "WHERE id = ?" );

        // Takes six parameters, name through threshold. The three tilt columns are not named here,
        // so they get whatever the table gives unlisted columns. updateCompressionSettings is the
        // statement in this class that writes them.
        this.insertCompressionSettings = connection.prepareStatement(
                "INSERT INTO compression_settings\n" +
                "(\n" +
                " name,\n" +
                " ratio,\n" +
                " attack,\n" +
                " decay,\n" +
                " gain,\n" +
                " threshold\n" +
                ")\n" +
                "VALUES\n" +
                "( ?, ?, ?, ?, ?, ? )\n" +
                ";" );

        // Takes ten parameters: the nine values in SET order, then the id of the row.
        this.updateCompressionSettings = connection.prepareStatement(
                "UPDATE compression_settings\n" +
                "SET\n" +
                " name = ?,\n" +
                " ratio = ?,\n" +
                " attack = ?,\n" +
                " decay = ?,\n" +
                " gain = ?,\n" +
                " threshold = ?,\n" +
                " bass_tilt = ?,\n" +
                " mid_tilt = ?,\n" +
                " treble_tilt = ?\n" +
                "WHERE\n" +
                " id = ?\n" +
                ";" );

        // Removes every song_mood row for one mood id, across all users and tracks; deleteMood
        // itself touches only the mood table.
        this.deleteSongMoodsByMood = connection.prepareStatement(
                "DELETE FROM song_mood\n" +
                "WHERE mood_id = ?" );

        this.selectAllMoods = connection.prepareStatement(
                "SELECT *\n" +
                "FROM mood\n" +
                "ORDER BY name COLLATE NOCASE" );

        this.selectMoodByName = connection.prepareStatement(
                "SELECT *\n" +
                "FROM mood\n" +
                "WHERE name = ?" );

        this.selectMoodById = connection.prepareStatement(
                "SELECT *\n" +
                "FROM mood\n" +
                "WHERE id = ?" );

        this.deleteCompressionSettings = connection.prepareStatement(
                "DELETE FROM compression_settings\n" +
                "WHERE id = ?" );

        this.selectAllCompressionSettings = connection.prepareStatement(
                "SELECT *\n" +
                "FROM compression_settings\n" +
                "ORDER BY name COLLATE NOCASE" );

        this.selectCompressionSettingsById = connection.prepareStatement(
                "SELECT *\n" +
                "FROM compression_settings\n" +
                "WHERE id = ?" );

        this.selectFileByKey = connection.prepareStatement(
                "SELECT *\n" +
                "FROM file_info\n" +
                "WHERE filekey = ?" );

        // Takes twelve parameters, file_path through power_treble. SQLite fills randomizer with a
        // non-negative random integer, which gives each row a random key for the random-pick
        // queries below.
        this.insertFileInfo = connection.prepareStatement(
                "INSERT INTO file_info\n" +
                "(\n" +
                " file_path,\n" +
                " artist,\n" +
                " album,\n" +
                " title,\n" +
                " track,\n" +
                " genre,\n" +
                " length_seconds,\n" +
                " status,\n" +
                " play_count,\n" +
                " power_bass,\n" +
                " power_mid,\n" +
                " power_treble,\n" +
                " randomizer\n" +
                ")\n" +
                "VALUES\n" +
                "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, abs(random()) )");

        // Filters by status, compares each randomizer against abs(random()) and returns at most
        // one row. It can come back empty even when rows with that status exist.
        // selectFileByStatusAnyRandom covers that case by comparing against 0, a test every
        // randomizer written by this class passes.
        this.selectRandomFileByStatus = connection.prepareStatement(
                "SELECT *\n" +
                "FROM file_info\n" +
                "WHERE randomizer >= abs(random())\n" +
                "AND status = ?\n" +
                "LIMIT 1");

        this.selectFileByStatusAnyRandom = connection.prepareStatement(
                "SELECT *\n" +
                "FROM file_info\n" +
                "WHERE randomizer >= 0\n" +
                "AND status = ?\n" +
                "LIMIT 1");

        // Draws a fresh random value for one file, so its standing in later random picks changes.
        this.updateRandomizer = connection.prepareStatement(
                "UPDATE file_info\n" +
                "SET randomizer = abs(random())\n" +
                "WHERE filekey = ?" );

        // Parameters bind as status, artist, album, track; several rows can match.
        this.selectFilesByMetadata = connection.prepareStatement(
                "SELECT * FROM file_info\n" +
                "WHERE status=?\n" +
                "AND artist=?\n" +
                "AND album=?\n" +
                "AND track=?" );

        this.selectSongSuck = connection.prepareStatement(
                "SELECT value\n" +
                "FROM song_suck\n" +
                "WHERE user_id=?\n" +
                "AND track_ref=?" );

        // Takes four parameters: user_id, track_ref, value, and value again for the update branch.
        // The first call for a user and track inserts a row, and a later call with the same pair
        // overwrites value. This relies on a unique constraint over (user_id, track_ref).
        this.upsertSongSuck = connection.prepareStatement(
                "INSERT INTO song_suck\n" +
                "(\n" +
                " user_id,\n" +
                " track_ref,\n" +
                " value)\n" +
                "VALUES\n" +
                "( ?, ?, ? )\n" +
                "ON CONFLICT( user_id, track_ref )\n" +
                "DO UPDATE\n" +
                "SET value=?");

        this.selectSongMood = connection.prepareStatement(
                "SELECT value\n" +
                "FROM song_mood\n" +
                "WHERE mood_id=?\n" +
                "AND user_id=?\n" +
                "AND track_ref=?" );

        // Uses the same upsert pattern keyed by (mood_id, user_id, track_ref), with five
        // parameters; value is bound at both position four and position five.
        this.upsertSongMood = connection.prepareStatement(
                "INSERT INTO song_mood\n" +
                "(\n" +
                " mood_id,\n" +
                " user_id,\n" +
                " track_ref,\n" +
                " value)\n" +
                "VALUES\n" +
                "( ?, ?, ?, ? )\n" +
                "ON CONFLICT( mood_id, user_id, track_ref )\n" +
                "DO UPDATE\n" +
                "SET value=?" );

        // Yields one row if any file_info row has this path and none otherwise, so callers only
        // need rs.next().
        this.selectFileExistsByPath = connection.prepareStatement(
                "SELECT DISTINCT 1 FROM file_info\n" +
                "WHERE file_path=?" );

        this.updateStatusByKey = connection.prepareStatement(
                "UPDATE file_info\n" +
                "SET status=?\n" +
                "WHERE filekey=?" );

        this.updateStatusByPath = connection.prepareStatement(
                "UPDATE file_info\n" +
                "SET status=?\n" +
                "WHERE file_path=?" );

        // The increment happens inside the UPDATE, so no read of the old count is needed in Java.
        this.incrementPlayCount = connection.prepareStatement(
                "UPDATE file_info\n" +
                "SET play_count=( play_count + 1 )\n" +
                "WHERE filekey=?" );

        this.updatePowerLevels = connection.prepareStatement(
                "UPDATE file_info\n" +
                "SET\n" +
                " power_bass = ?,\n" +
                " power_mid = ?,\n" +
                " power_treble = ?\n" +
                "WHERE\n" +
                " filekey = ?" );

        // Deletes every active_mood row and pairs with insertActiveMood for each mood. Because
        // both run in the same transaction, the active set is replaced as one unit at commit.
        this.clearActiveMoods = connection.prepareStatement(
                "DELETE FROM active_mood" );

        this.insertActiveMood = connection.prepareStatement(
                "INSERT INTO active_mood\n" +
                "( mood_id )\n" +
                "VALUES\n" +
                "( ? )" );

        this.selectActiveMoods = connection.prepareStatement(
                "SELECT * FROM active_mood");

        // Has no WHERE clause, so every jb_state row gets the same last_cat_id; selectLastCatId
        // reads it back.
        this.updateLastCatId = connection.prepareStatement(
                "UPDATE jb_state\n" +
                "SET\n" +
                " last_cat_id = ?\n");

        this.selectLastCatId = connection.prepareStatement(
                "SELECT last_cat_id FROM jb_state" );
    };

    /**
     * Makes all executions since the constructor or the previous commit durable; the statements
     * stay open for more work.
     */
    public final void commit() throws SQLException {
        this.connection.commit();
    }

    /**
     * The flag is set before rolling back, so isRolledBack reports true even if rollback throws.
     * After a successful rollback the instance is closed and cannot be used.
     */
    public final void rollback() throws SQLException {
        this.rolledBack = true;
        this.connection.rollback();
        close();
    }

    /**
     * Statement close errors are swallowed. The first one skips the remaining statement closes in
     * the list, but the connection is still closed afterwards.
     */
    public final void close() throws SQLException {
        try {
            selectLastInsertId.close();
            insertUser.close();
            updateUser.close();
            selectUserByName.close();
            selectUserById.close();
            selectAllUsers.close();
            deleteUser.close();
            updateSettings.close();
            selectSettings.close();
            insertMood.close();
            updateMood.close();
            deleteMood.close();
            insertCompressionSettings.close();
            updateCompressionSettings.close();
            deleteSongMoodsByMood.close();
            selectAllMoods.close();
            selectMoodByName.close();
            selectMoodById.close();
            deleteCompressionSettings.close();
            selectAllCompressionSettings.close();
            selectCompressionSettingsById.close();
            selectFileByKey.close();
            insertFileInfo.close();
            selectRandomFileByStatus.close();
            selectFileByStatusAnyRandom.close();
            updateRandomizer.close();
            selectFilesByMetadata.close();
            selectSongSuck.close();
            upsertSongSuck.close();
            selectSongMood.close();
            upsertSongMood.close();
            selectFileExistsByPath.close();
            updateStatusByKey.close();
            updateStatusByPath.close();
            incrementPlayCount.close();
            updatePowerLevels.close();
            clearActiveMoods.close();
            insertActiveMood.close();
            selectActiveMoods.close();
            updateLastCatId.close();
            selectLastCatId.close();
        } catch( SQLException e ) {
            // ignore
        }
        connection.close();
    }

    public final boolean isRolledBack() {
        return this.rolledBack;
    }

    /**
     * Runs last_insert_rowid() on this connection. A result with no row is reported as a
     * LookupException instead of a default value.
     */
    public final long getLastInsertId() throws SQLException, LookupException {
        try( ResultSet rs = this.selectLastInsertId.executeQuery() ) {
            if( !rs.next() ) {
                throw new LookupException( "SELECT last_insert_rowid() returned no rows?" );
            }
            return rs.getLong( 1 );
        }
    }

    /**
     * Private, so callers reach it only through getLastInsertId.
     */
    private PreparedStatement selectLastInsertId;

    public final PreparedStatement insertUser;
    public final PreparedStatement updateUser;
    public final PreparedStatement selectUserByName;
    public final PreparedStatement selectUserById;
    public final PreparedStatement selectAllUsers;
    public final PreparedStatement deleteUser;

    public final PreparedStatement updateSettings;
    public final PreparedStatement selectSettings;

    public final PreparedStatement insertMood;
    public final PreparedStatement updateMood;
    public final PreparedStatement deleteMood;
    public final PreparedStatement deleteSongMoodsByMood;
    public final PreparedStatement selectAllMoods;
    private PreparedStatement selectMoodByName;
    public final PreparedStatement selectMoodById;

    public final PreparedStatement insertCompressionSettings;
    public final PreparedStatement updateCompressionSettings;
    public final PreparedStatement deleteCompressionSettings;
    public final PreparedStatement selectAllCompressionSettings;
    public final PreparedStatement selectCompressionSettingsById;

    public final PreparedStatement selectFileByKey;
    public final PreparedStatement insertFileInfo;
    public final PreparedStatement selectRandomFileByStatus;
    public final PreparedStatement selectFileByStatusAnyRandom;
    public final PreparedStatement updateRandomizer;
    public final PreparedStatement selectFilesByMetadata;
    public final PreparedStatement selectSongSuck;
    public final PreparedStatement upsertSongSuck;
    public final PreparedStatement selectSongMood;
    public final PreparedStatement upsertSongMood;
    public final PreparedStatement selectFileExistsByPath;
    public final PreparedStatement updateStatusByKey;
    public final PreparedStatement updateStatusByPath;
    public final PreparedStatement incrementPlayCount;
    public final PreparedStatement updatePowerLevels;

    public final PreparedStatement clearActiveMoods;
    public final PreparedStatement insertActiveMood;
    public final PreparedStatement selectActiveMoods;

    public final PreparedStatement updateLastCatId;
    public final PreparedStatement selectLastCatId;

    /**
     * Set only by rollback and never reset.
     */
    private boolean rolledBack = false;
}
