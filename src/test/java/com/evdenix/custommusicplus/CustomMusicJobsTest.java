/*
 * Builds one ClientHost over a temporary run directory for the whole class, so every test shares
 * its mod state and music folder. Two short OGG files and two playlists are written once and
 * picked up with a reload. The player object is then swapped for one whose method_7353 adds each
 * message text to chat, and the tests compare those lines after typing commands and ticking.
 * Before each test, playback is stopped and chat emptied; the host is stopped once at the end.
 */
package com.evdenix.custommusicplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ClientHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod as the host does (fabric.mod.json entrypoints) and types its commands, reading the chat lines. */
class CustomMusicJobsTest {
    @TempDir
    static Path runDir;
    static Path musicDir;
    static ClientHost host;
    static final List<String> chat = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // The copies below rely on starting the host having created config/custommusic and its
        // playlists folder, since Files.copy and writeString throw when the folder is missing.
        host = new ClientHost(runDir.toFile());
        musicDir = runDir.resolve("config/custommusic");
        Files.copy(resource("mono.ogg"), musicDir.resolve("Rain Theme.ogg")); // 0.25 s
        Files.copy(resource("stereo.ogg"), musicDir.resolve("chime.ogg")); // 0.2 s
        // "rain theme" matches Rain Theme.ogg without regard to case, and "missing" has no file,
        // so playing this list warns between its first and last track.
        Files.writeString(musicDir.resolve("playlists/Mix.txt"), "rain theme\nmissing\nchime\n");
        Files.writeString(musicDir.resolve("playlists/empty.txt"), "# nothing yet\n");
        // The files were added after the mod scanned at startup, and added files are only seen
        // after a reload.
        host.run("/CustomMusic reload");
        // Replaces the class_746 the host set up, so both command replies and the host's own parse
        // errors land in chat.
        class_310.method_1551().field_1724 = new class_746() {
            @Override
            public void method_7353(class_2561 message, boolean overlay) {
                chat.add(message.getString());
            }
        };
    }

    @AfterAll
    static void closeDevice() {
        host.stop();
    }

    @BeforeEach
    void stopMusic() {
        // Stopping first leaves no track or queue from the last test; chat is cleared after it so
        // the stop reply isn't counted.
        host.run("/CustomMusic stop");
        chat.clear();
    }

    static Path resource(String name) throws Exception {
        return Path.of(CustomMusicJobsTest.class.getResource("/" + name).toURI());
    }

    /** Ticks 20 times a second for the given time, or until a chat line equals the expected one. */
    static boolean tickUntil(String expected, long millis) throws InterruptedException {
        // Ticks first, then checks, then sleeps 50 ms; a 2000 ms limit allows about 40 ticks
        // before it returns false.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            host.tick();
            if (chat.contains(expected)) return true;
        }
        return false;
    }

    @Test
    void loadingCreatesTheMusicFoldersAndRegistersTheCommands() {
        assertTrue(Files.isDirectory(runDir.resolve("config/custommusic/playlists")));
        host.run("/CustomMusic help");
        assertTrue(chat.get(0).startsWith("🎶 CustomMusic+ Commands:"), chat.toString());
    }

    @Test
    void playTrackByQuotedNameClearsTheQueueAndUnknownNameIsNotFound() throws Exception {
        host.run("/CustomMusic play Mix");
        host.run("/CustomMusic play \"Rain Theme\"");
        host.run("/CustomMusic play nope");
        // Playing a single track replaces the queued playlist, and the name is echoed as each
        // command wrote it.
        assertEquals(List.of("📂 Playlist queued: Mix (3 tracks)", "▶ Playing: rain theme", "▶ Playing: Rain Theme",
                "❌ Not found: nope (no matching track or playlist)"), chat);
        // 700 ms is well past the 0.25 s track, so a surviving queue would have reached "missing"
        // and warned.
        assertFalse(tickUntil("⚠ Track not found or unsupported: missing", 700), "queue was cleared");
    }

    @Test
    void playPlaylistPlaysEachNextTrackWhenOneEndsAndSkipsMissingOnes() throws Exception {
        // Lower-case "mix" finds Mix.txt, and the reply echoes the name as typed.
        host.run("/CustomMusic play mix");
        assertEquals(List.of("📂 Playlist queued: mix (3 tracks)", "▶ Playing: rain theme"), chat);
        assertTrue(tickUntil("▶ Playing: chime", 2000), chat.toString());
        // The warning for "missing" sits between the first track and chime, showing the queue
        // skips entries with no file.
        assertEquals("⚠ Track not found or unsupported: missing", chat.get(2));

        // empty.txt holds only a comment line, so it has no entries.
        host.run("/CustomMusic play empty");
        assertEquals("⚠ Playlist is empty: empty", chat.get(chat.size() - 1));
    }

    @Test
    void listShowsTracksAndPlaylists() {
        host.run("/CustomMusic list");
        // Track names keep their file's case while playlist names come out lower-case; both tracks
        // are .ogg, so the recognized list is empty.
        assertEquals("🎵 Available Tracks:\n - Rain Theme\n - chime\n\n⚠ Recognized (not playable yet):\n\n"
                + "📂 Available Playlists:\n - empty\n - mix", chat.get(0));
    }

    @Test
    void searchFindsTracksAndPlaylistsContainingTheKeyword() {
        host.run("/CustomMusic search CH");
        host.run("/CustomMusic search Mi");
        host.run("/CustomMusic search zzz");
        // Matching ignores case, and a reply shows only the section that has hits: "CH" finds the
        // track chime, "Mi" only the playlist mix.
        assertEquals(List.of("🔍 Search results for 'CH':\n📀 Tracks:\n  • chime",
                "🔍 Search results for 'Mi':\n📋 Playlists:\n  • mix",
                "🔍 No tracks or playlists found containing 'zzz'"), chat);
    }

    @Test
    void pauseHoldsTheTrackAndResumeGoesOn() throws Exception {
        host.run("/CustomMusic play mix");
        host.run("/CustomMusic pause");
        // 600 ms is more than twice the track's length, so only the pause keeps it from ending.
        assertFalse(tickUntil("▶ Playing: chime", 600), "a paused track does not end");
        host.run("/CustomMusic resume");
        assertTrue(tickUntil("▶ Playing: chime", 2000), chat.toString());
        assertTrue(chat.containsAll(List.of("⏸ Music paused.", "▶ Music resumed.")), chat.toString());
    }

    @Test
    void stopEndsTheTrackAndClearsTheQueue() throws Exception {
        host.run("/CustomMusic play mix");
        host.run("/CustomMusic stop");
        assertEquals("⏹ Stopped and cleared queue.", chat.get(chat.size() - 1));
        assertFalse(tickUntil("⚠ Track not found or unsupported: missing", 500), chat.toString());
    }

    @Test
    void reloadPicksUpFilesAddedSince() throws Exception {
        // The finally block deletes the file and reloads, because later tests share this folder
        // and the list test expects exactly two tracks.
        Path added = Files.copy(resource("mono.ogg"), musicDir.resolve("new song.ogg"));
        try {
            host.run("/CustomMusic play \"new song\"");
            host.run("/CustomMusic reload");
            host.run("/CustomMusic play \"new song\"");
            assertEquals(List.of("❌ Not found: new song (no matching track or playlist)",
                    "🔁 Reloaded tracks and playlists.", "▶ Playing: new song"), chat);
        } finally {
            Files.delete(added);
            host.run("/CustomMusic reload");
        }
    }

    @Test
    void lowerCaseAliasRunsTheSameCommands() {
        host.run("/CustomMusic list");
        host.run("/custommusic list");
        assertEquals(2, chat.size());
        assertEquals(chat.get(0), chat.get(1));
    }

    @Test
    void clientStoppingClosesTheDeviceAndEndsTheTrack() throws Exception {
        host.run("/CustomMusic play mix");
        host.stop();
        // One tick after stopping is enough for the queue to move on to "missing", so the stop
        // must have ended the track.
        host.tick();
        assertEquals("⚠ Track not found or unsupported: missing", chat.get(chat.size() - 1), "the track was ended");
    }
}
