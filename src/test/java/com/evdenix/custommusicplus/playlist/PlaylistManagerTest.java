/*
 * Checks how PlaylistManager.scan indexes a folder: which files count as tracks, how names are
 * keyed and looked up, how playlist text files are read, and that a rescan forgets deleted files.
 */
package com.evdenix.custommusicplus.playlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlaylistManagerTest {

    @Test
    void scanIndexesOnlyOggFilesByNormalizedNameAndRescanDropsDeletedOnes(@TempDir Path dir) throws Exception {
        PlaylistManager manager = new PlaylistManager(dir);
        manager.ensureDirectories();
        // An upper-case .OGG extension still counts as a track.
        Path upper = Files.createFile(dir.resolve("Rain Theme.OGG"));
        Files.createFile(dir.resolve("calm.ogg"));
        Files.createFile(dir.resolve("song.mp3"));
        Files.createFile(dir.resolve("noext"));
        // An .mp3, a file without an extension and a folder named like an .ogg must all be left
        // out.
        Files.createDirectory(dir.resolve("folder.ogg"));

        manager.scan();
        assertEquals(Set.of("rain theme", "calm"), manager.getTracks().keySet());
        assertEquals("Rain Theme", manager.getTracks().get("rain theme").displayName);
        // Lookup trims and lower-cases the name before matching the key.
        assertEquals(upper, manager.getPlayableTrackPath("  RAIN theme "));
        assertNull(manager.getPlayableTrackPath("song"));

        Files.delete(upper);
        // Rescanning after the delete drops the entry rather than keeping the old one.
        manager.scan();
        assertEquals(Set.of("calm"), manager.getTracks().keySet());
    }

    @Test
    void playlistsAreKeyedByNormalizedNameWithTrimmedEntriesAndNoBlankOrCommentLines(@TempDir Path dir)
            throws Exception {
        PlaylistManager manager = new PlaylistManager(dir);
        manager.ensureDirectories();
        // Comment, blank and whitespace-only lines are dropped, and the other entries are trimmed
        // and lower-cased.
        Files.writeString(dir.resolve("playlists/Chill Mix.txt"), "# evening\n  Rain Theme  \n\n   \nCALM\n");
        // Only .txt files become playlists, so notes.md is ignored.
        Files.writeString(dir.resolve("playlists/notes.md"), "calm\n");

        manager.scan();
        assertEquals(Map.of("chill mix", List.of("rain theme", "calm")), manager.getPlaylists());
    }
}
