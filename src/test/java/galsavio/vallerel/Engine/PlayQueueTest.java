package galsavio.vallerel.Engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galsavio.vallerel.Interfaces.TrackEvaluation;
import galsavio.vallerel.Interfaces.TrackStatus;
import galsavio.vallerel.Persistence.AudioPowerLevels;
import galsavio.vallerel.Persistence.DbStatements;
import galsavio.vallerel.Persistence.FileInfo;
import galsavio.vallerel.Persistence.Mood;
import galsavio.vallerel.Persistence.SystemSettings;
import galsavio.vallerel.Server.Rest.Handlers.MoodList;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The queue's rules, on three tracks of an hour: with the time given by the test, and through
 * the votes.
 */
class PlayQueueTest {
    private static final long HOUR = 3600 * 1000;

    @TempDir
    Path dir;
    String connStr;
    DbStatements db;
    final SystemSettings settings = new SystemSettings();

    @BeforeEach
    void open() throws Exception {
        connStr = "jdbc:sqlite:" + dir.resolve("queue.db");
        Backend.createDatabase(connStr);
        final Backend backend = new Backend(connStr);
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) {
            backend.addFile(new FileInfo(0, name, "", "", name, 0, "", 3600, TrackStatus.OK, 0,
                    new AudioPowerLevels(), TrackEvaluation.ALL_GOOD));
        }
        db = new DbStatements(DriverManager.getConnection(connStr));
        settings.desiredQueueSize = 2;
    }

    @AfterEach
    void close() throws Exception {
        db.close();
    }

    @Test
    void playedTracksMoveToTheHistory() throws Exception {
        settings.maxFinishedPlaying = 1;
        final PlayQueue queue = new PlayQueue();
        final long first = queue.update(db, settings, 0).get(0).id;
        assertEquals(first, queue.update(db, settings, HOUR - 1).get(0).id);
        assertTrue(queue.history().isEmpty());

        assertTrue(queue.update(db, settings, HOUR).size() > 0);
        assertEquals(first, queue.history().get(0).track.id);
        assertEquals(HOUR, queue.history().get(0).finished);
        db.selectFileByKey.setLong(1, first);
        try (ResultSet rs = db.selectFileByKey.executeQuery()) {
            assertEquals(1, rs.getInt("play_count"));
        }

        // At most maxFinishedPlaying kept, the newest.
        queue.update(db, settings, 3 * HOUR);
        assertEquals(1, queue.history().size());
        assertTrue(queue.history().get(0).finished >= 2 * HOUR);
    }

    @Test
    void removingThePlayingTrackStartsTheNext() throws Exception {
        // Picks are random: take a queue that holds two tracks.
        PlayQueue queue = new PlayQueue();
        for (int i = 0; i < 50 && queue.update(db, settings, 0).size() < 2; i++) {
            queue = new PlayQueue();
        }
        final List<Long> picked = ids(queue.update(db, settings, 0));
        queue.remove(picked.get(0), 1000);
        assertEquals(picked.subList(1, 2), ids(queue.update(db, settings, HOUR + 999)));
        assertTrue(queue.history().isEmpty());
        queue.update(db, settings, HOUR + 1000);
        assertEquals(picked.get(1), queue.history().get(0).track.id);
    }

    @Test
    void anEmptyLibraryLeavesTheQueueEmpty() throws Exception {
        db.connection.createStatement().executeUpdate("DELETE FROM file_info");
        assertTrue(new PlayQueue().update(db, settings, 0).isEmpty());
    }

    @Test
    void votesFromTheStatusTakeUnsuitedTracksOut() throws Exception {
        Backend backend = new Backend(connStr);
        for (int i = 0; i < 50 && queued(backend).size() < 3; i++) {
            backend = new Backend(connStr);
        }
        final List<Long> queued = queued(backend);
        final long last = queued.get(2);
        backend.voteSuckMore(1, last, false);
        assertEquals(queued, queued(backend));
        backend.voteSuckMore(1, last, true);
        assertEquals(queued.subList(0, 2), queued(backend));

        final Mood mood = backend.createMood(1, "Calm");
        final MoodList active = new MoodList();
        active.add(mood);
        backend.setMoodList(1, active);
        backend.voteMoodYes(1, mood.getId(), queued.get(1), true);
        assertEquals(queued.subList(0, 2), queued(backend));
        backend.voteMoodNo(1, mood.getId(), queued.get(1), true);
        assertEquals(queued.subList(0, 1), queued(backend));
    }

    @SuppressWarnings("unchecked")
    private static List<Long> queued(Backend backend) {
        return ids((List<FileInfo>) backend.getStatus(1).get("queue"));
    }

    private static List<Long> ids(List<FileInfo> tracks) {
        final List<Long> ids = new ArrayList<>();
        tracks.forEach(track -> ids.add(track.id));
        return ids;
    }
}
