/*
 * Indexes OGG tracks and text playlists under a base directory, keyed by lowercased, trimmed
 * names. scan rebuilds both maps from disk: tracks come from files directly in the base directory,
 * and playlists come from .txt files in its playlists subfolder, with each line normalized into a
 * track key. Lookups normalize the given name the same way, so "My Song " and "my song" find the
 * same track. ensureDirectories creates the folders separately, and scan treats a missing folder
 * as empty.
 */
package com.evdenix.custommusicplus.playlist;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("CustomMusic+ PlaylistManager");

    private final Path baseDir;
    private final Path playlistsDir;

    /**
     * Two files whose names differ only in case share a key, and whichever the stream lists later
     * replaces the earlier one.
     */
    private final Map<String, TrackInfo> tracks = new HashMap<>(); // key -> TrackInfo
    /**
     * Entries keep file order; duplicates and names that match no track are kept exactly as
     * listed.
     */
    private final Map<String, List<String>> playlists = new HashMap<>(); // playlistName -> list of track keys

    public static class TrackInfo {
        public final String displayName; // name without extension
        public final Path path;
        public final boolean playable;
        public final String extension;
        public TrackInfo(String displayName, Path path, boolean playable, String extension) {
            this.displayName = displayName;
            this.path = path;
            this.playable = playable;
            this.extension = extension;
        }
    }

    public PlaylistManager(Path baseDir) {
        this.baseDir = baseDir;
        this.playlistsDir = baseDir.resolve("playlists");
    }

    public void ensureDirectories() {
        try {
            Files.createDirectories(baseDir);
            Files.createDirectories(playlistsDir);
        } catch (IOException e) {
            // Failure is logged rather than thrown, and a later scan then simply finds the missing
            // folders empty.
            LOGGER.error("Failed to create config directories: {}", e.getMessage());
        }
    }

    public void scan() {
        // Clearing first means an IO error leaves only what was read before it, never results from
        // an earlier scan.
        tracks.clear();
        playlists.clear();
        // Scan tracks
        try {
            if (Files.exists(baseDir) && Files.isDirectory(baseDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(baseDir)) {
                    for (Path p : stream) {
                        // Subfolders, including the playlists folder itself, are skipped here.
                        if (Files.isDirectory(p)) continue;
                        String fileName = p.getFileName().toString();
                        String ext = getExtension(fileName).orElse("").toLowerCase(Locale.ROOT);

                        // Only OGG files are supported
                        if (!ext.equals("ogg")) continue;

                        // For example "Track.OGG" has length 9 and extension length 3, so
                        // substring(0, 5) gives "Track" with its original case.
                        String nameNoExt = fileName.substring(0, fileName.length() - ext.length() - 1);
                        // Always true here, because the filter above lets only ogg files through.
                        boolean playable = ext.equals("ogg");
                        String key = normalizeName(nameNoExt);
                        tracks.put(key, new TrackInfo(nameNoExt, p, playable, ext));
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Error scanning tracks: {}", e.getMessage());
        }

        // Scan playlists
        try {
            if (Files.exists(playlistsDir) && Files.isDirectory(playlistsDir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(playlistsDir, "*.txt")) {
                    for (Path p : stream) {
                        String fileName = p.getFileName().toString();
                        // For example "Chill.txt" becomes "Chill" and then the key "chill".
                        String nameNoExt = fileName.substring(0, fileName.length() - 4); // remove .txt
                        String key = normalizeName(nameNoExt);
                        List<String> items = readPlaylistFile(p);
                        playlists.put(key, items);
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Error scanning playlists: {}", e.getMessage());
        }

        LOGGER.info("Scan complete: {} tracks ({} playable), {} playlists",
                tracks.size(), tracks.values().stream().filter(t -> t.playable).count(), playlists.size());
    }

    public Map<String, TrackInfo> getTracks() {
        // These are read-only views over the live maps, so a later scan changes what earlier
        // holders of them see.
        return Collections.unmodifiableMap(tracks);
    }

    public Map<String, List<String>> getPlaylists() {
        return Collections.unmodifiableMap(playlists);
    }

    /**
     * Returns null both for an unknown name and for a track that is not playable.
     */
    public Path getPlayableTrackPath(String nameRaw) {
        String key = normalizeName(nameRaw);
        TrackInfo info = tracks.get(key);
        if (info == null) {
            return null;
        }

        if (info.playable) {
            return info.path;
        }

        return null;
    }

    public boolean isRecognizedButUnsupported(String nameRaw) {
        String key = normalizeName(nameRaw);
        TrackInfo info = tracks.get(key);
        return info != null && !info.playable;
    }

    private List<String> readPlaylistFile(Path file) {
        try {
            // readAllLines decodes as UTF-8, and a malformed file throws an IOException that
            // yields an empty playlist.
            List<String> lines = Files.readAllLines(file);
            // For example "  # note" is trimmed and then dropped as a comment, while " Song A "
            // becomes "song a".
            return lines.stream()
                    .map(String::trim)
                    .filter(s -> !s.isEmpty() && !s.startsWith("#"))
                    .map(PlaylistManager::normalizeName)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.warn("Failed reading playlist {}: {}", file.getFileName(), e.getMessage());
            return Collections.emptyList();
        }
    }

    public static String normalizeName(String s) {
        return s.toLowerCase(Locale.ROOT).trim();
    }

    /**
     * "song." and "archive" both give empty, while ".ogg" gives "ogg", which in scan produces an
     * empty display name and key.
     */
    private static Optional<String> getExtension(String fileName) {
        int idx = fileName.lastIndexOf('.');
        if (idx < 0 || idx >= fileName.length() - 1) return Optional.empty();
        return Optional.of(fileName.substring(idx + 1));
    }
}
