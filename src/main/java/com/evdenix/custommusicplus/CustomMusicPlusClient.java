/*
 * Adds client-side music commands that play tracks and playlists from the config/custommusic
 * folder under the run directory. Initialization creates a PlaylistManager, makes sure its folders
 * exist, scans them, creates an AudioPlayer, and then registers the commands, a per-tick handler
 * and shutdown cleanup. Each /CustomMusic subcommand goes to a do* method, and all of them share
 * the AudioPlayer and the playbackQueue. Playing a playlist fills the queue and starts its first
 * entry. The tick handler then starts the next entry each time the player reports it has stopped.
 * All user feedback goes through sendChat, which falls back to the log when there is no player to
 * show it to.
 */
package com.evdenix.custommusicplus;

import com.evdenix.custommusicplus.audio.AudioPlayer;
import com.evdenix.custommusicplus.playlist.PlaylistManager;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMusicPlusClient implements ClientModInitializer {

    public static final String MOD_ID = "custommusicplus";
    public static final String MOD_NAME = "CustomMusic+";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_NAME);

    /**
     * Both fields stay null until onInitializeClient runs, which is why the tick handler and
     * several commands check them for null.
     */
    private PlaylistManager playlistManager;
    private AudioPlayer audioPlayer;

    // Queue of track names to play (tracks or playlist contents)
    private final Deque<String> playbackQueue = new ArrayDeque<>();

    /**
     * The tick handler reads this flag, so no tick does any work until setup has finished.
     */
    private boolean initialized = false;

    @Override
    public void onInitializeClient() {
        LOGGER.info("{} initializing (client)", MOD_NAME);

        // Music folder lives under <run directory>/config/custommusic
        class_310 client = class_310.method_1551();
        Path runDir = client.field_1697.toPath();

        // Folders are created before scanning, so the first scan always has a directory to read,
        // even on a fresh install.
        playlistManager = new PlaylistManager(runDir.resolve("config").resolve("custommusic"));
        playlistManager.ensureDirectories();
        playlistManager.scan();

        audioPlayer = new AudioPlayer();

        // Register commands, tick handler and shutdown cleanup
        registerClientCommands();
        registerTickers();
        registerShutdownCleanup();

        // This is set only after every registration call has returned, so ticks that fire before
        // then return early.
        initialized = true;
        LOGGER.info("{} initialized successfully.", MOD_NAME);
    }

    // ---------------------------------------------------------------------
    // Commands
    // ---------------------------------------------------------------------
    private void registerClientCommands() {
        // This callback builds the command tree, with one literal for each subcommand and one do*
        // method handling each.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {

            // StringArgumentType.string() accepts a single word or a quoted phrase, so names
            // containing spaces must be quoted, as in play "rainy day".
            dispatcher.register(ClientCommandManager.literal("CustomMusic")
                    .then(ClientCommandManager.literal("play")
                            .then(ClientCommandManager.argument("name", StringArgumentType.string())
                                    .executes(ctx -> {
                                        String name = StringArgumentType.getString(ctx, "name").trim();
                                        doPlay(name);
                                        // Returning 1 reports one successful execution to
                                        // Brigadier, whether or not the track was actually found.
                                        return 1;
                                    })))
                    .then(ClientCommandManager.literal("list")
                            .executes(ctx -> { doList(); return 1; }))
                    .then(ClientCommandManager.literal("help")
                            .executes(ctx -> { doHelp(); return 1; }))
                    .then(ClientCommandManager.literal("stop")
                            .executes(ctx -> { doStop(); return 1; }))
                    .then(ClientCommandManager.literal("reload")
                            .executes(ctx -> { doReload(); return 1; }))
                    .then(ClientCommandManager.literal("pause")
                            .executes(ctx -> { doPause(); return 1; }))
                    .then(ClientCommandManager.literal("resume")
                            .executes(ctx -> { doResume(); return 1; }))
                    .then(ClientCommandManager.literal("search")
                            .then(ClientCommandManager.argument("keyword", StringArgumentType.string())
                                    .executes(ctx -> {
                                        String keyword = StringArgumentType.getString(ctx, "keyword").trim();
                                        doSearch(keyword);
                                        return 1;
                                    })))
                    );

            // Alias: /custommusic -> same as CustomMusic
            dispatcher.register(ClientCommandManager.literal("custommusic")
                    .redirect(dispatcher.getRoot().getChild("CustomMusic")));

        });
    }

    // ---------------------------------------------------------------------
    // Tickers / lifecycle
    // ---------------------------------------------------------------------
    private void registerTickers() {
        // Keep audio player updated and pull next queued track if current finished
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (!initialized) return;
            if (audioPlayer == null) return;

            // update audio player each client tick
            audioPlayer.update();

            // If nothing currently playing and queue has items -> play next
            if (audioPlayer.isStopped() && !playbackQueue.isEmpty()) {
                // The entry is removed before it is resolved, so a missing or failing track is
                // dropped rather than retried on every tick.
                String nextTrack = playbackQueue.pollFirst();
                // Names are resolved only when their turn comes, so a reload between queueing and
                // playing changes which file, if any, is found.
                Path path = playlistManager.getPlayableTrackPath(nextTrack);
                if (path != null) {
                    boolean ok = audioPlayer.play(path);
                    if (ok) sendChat("▶ Playing: " + nextTrack);
                    else sendChat("✖ Failed to play: " + nextTrack);
                } else {
                    // Track missing or not playable
                    sendChat("⚠ Track not found or unsupported: " + nextTrack);
                }
            }
        });
    }

    private void registerShutdownCleanup() {
        // Cleanup failures are caught and logged, so they cannot disturb client shutdown. Only the
        // exception message is recorded.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            try {
                if (audioPlayer != null) audioPlayer.cleanup();
            } catch (Exception e) {
                LOGGER.warn("Error during audio cleanup: {}", e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------------
    // Commands logic
    // ---------------------------------------------------------------------
    private void doPlay(String nameRaw) {
        // The normalized name is used for every lookup, while the user's original text is used in
        // chat messages.
        String name = PlaylistManager.normalizeName(nameRaw);

        // If it's a playlist -> queue contents
        if (playlistManager.getPlaylists().containsKey(name)) {
            List<String> items = playlistManager.getPlaylists().get(name);
            // An empty playlist returns before touching the queue, so any current playback and
            // queue carry on unchanged.
            if (items.isEmpty()) {
                sendChat("⚠ Playlist is empty: " + nameRaw);
                return;
            }
            // Preload queue: store raw track names (resolved to a path at play time)
            playbackQueue.clear();
            playbackQueue.addAll(items);

            sendChat("📂 Playlist queued: " + nameRaw + " (" + items.size() + " tracks)");
            // Start the first queued track right away
            if (!playbackQueue.isEmpty()) {
                String first = playbackQueue.pollFirst();
                Path path = playlistManager.getPlayableTrackPath(first);
                if (path != null) {
                    boolean ok = audioPlayer.play(path);
                    if (ok) sendChat("▶ Playing: " + first);
                    else sendChat("✖ Failed to play: " + first);
                } else {
                    sendChat("⚠ Track not found or unsupported: " + first);
                }
            }
            return;
        }

        // If it's a single track -> resolve path and play immediately (clear queue)
        Path path = playlistManager.getPlayableTrackPath(name);
        if (path != null) {
            // The queue is cleared only when the track resolves, so a failed lookup leaves any
            // running playlist queue intact.
            playbackQueue.clear(); // clear previous queue
            boolean ok = audioPlayer.play(path);
            if (ok) sendChat("▶ Playing: " + nameRaw);
            else sendChat("✖ Failed to play: " + nameRaw);
            return;
        }

        // If we found a recognized but unsupported file, give informative message
        if (playlistManager.isRecognizedButUnsupported(name)) {
            sendChat("⚠ Recognized but unsupported format (mp3 currently not playable): " + nameRaw);
            return;
        }

        // Not found at all
        sendChat("❌ Not found: " + nameRaw + " (no matching track or playlist)");
    }

    private void doList() {
        Map<String, PlaylistManager.TrackInfo> tracks = playlistManager.getTracks();
        Map<String, List<String>> playlists = playlistManager.getPlaylists();

        StringBuilder sb = new StringBuilder();
        sb.append("🎵 Available Tracks:\n");
        if (tracks.isEmpty()) sb.append(" - (none)\n");
        else {
            // list in a deterministic order
            tracks.values().stream()
                    .filter(t -> t.playable)
                    .map(t -> " - " + t.displayName)
                    .sorted()
                    .forEach(line -> sb.append(line).append("\n"));
        }

        // Also list recognized but unplayable tracks
        sb.append("\n⚠ Recognized (not playable yet):\n");
        // Unplayable tracks go under their own heading with their extension. This heading is
        // printed even when it has no entries.
        tracks.values().stream()
                .filter(t -> !t.playable)
                .map(t -> " - " + t.displayName + " [" + t.extension + "]")
                .sorted()
                .forEach(line -> sb.append(line).append("\n"));

        sb.append("\n📂 Available Playlists:\n");
        if (playlists.isEmpty()) sb.append(" - (none)\n");
        else {
            playlists.keySet().stream().sorted().map(p -> " - " + p).forEach(line -> sb.append(line).append("\n"));
        }

        // Trimming removes the trailing newline left by the last appended line.
        sendChat(sb.toString().trim());
    }

    private void doHelp() {
        String help =
                "🎶 CustomMusic+ Commands:\n" +
                        " /CustomMusic play <track|playlist>  → Play a track or playlist\n" +
                        " /CustomMusic pause                  → Pause current music\n" +
                        " /CustomMusic resume                 → Resume paused music\n" +
                        " /CustomMusic stop                   → Stop current music and clear queue\n" +
                        " /CustomMusic list                   → List all available tracks/playlists\n" +
                        " /CustomMusic search <keyword>       → Search for tracks containing keyword\n" +
                        " /CustomMusic reload                 → Reload all tracks and playlists\n" +
                        " /CustomMusic help                   → Show this help menu\n\n" +
                        "Folder: config/custommusic/\n" +
                        "- .ogg files play natively\n" +
                        "- .mp3 files play natively\n" +
                        "- playlists/*.txt contain track names (one per line)\n";
        sendChat(help.trim());
    }

    /**
     * Clearing the queue as well as stopping matters: otherwise the tick handler would see a
     * stopped player and immediately start the next queued track.
     */
    private void doStop() {
        if (audioPlayer != null) audioPlayer.stop();
        playbackQueue.clear();

        sendChat("⏹ Stopped and cleared queue.");
    }

    private void doReload() {
        // Rescanning does not touch the queue, so queued names are resolved against the new scan
        // when they come up.
        playlistManager.scan();
        sendChat("🔁 Reloaded tracks and playlists.");
    }

    private void doPause() {
        // Only the null check decides the message, so "paused" is reported whether or not anything
        // was actually playing.
        if (audioPlayer != null) {
            audioPlayer.pause();
            sendChat("⏸ Music paused.");
        } else {
            sendChat("❌ No music is currently playing.");
        }
    }

    private void doResume() {
        if (audioPlayer != null) {
            audioPlayer.resume();
            sendChat("▶ Music resumed.");
        } else {
            sendChat("❌ No music to resume.");
        }
    }

    private void doSearch(String keyword) {
        if (playlistManager == null) {
            sendChat("❌ Playlist manager not initialized.");
            return;
        }

        Map<String, PlaylistManager.TrackInfo> tracks = playlistManager.getTracks();
        Map<String, List<String>> playlists = playlistManager.getPlaylists();

        List<String> matchingTracks = new ArrayList<>();
        List<String> matchingPlaylists = new ArrayList<>();

        // Matching is a case-insensitive substring test against the map keys, not against
        // displayName. An empty keyword matches every name, because every string contains "".
        String lowerKeyword = keyword.toLowerCase();

        // Search in tracks
        for (String trackName : tracks.keySet()) {
            if (trackName.toLowerCase().contains(lowerKeyword)) {
                matchingTracks.add(trackName);
            }
        }

        // Search in playlists
        for (String playlistName : playlists.keySet()) {
            if (playlistName.toLowerCase().contains(lowerKeyword)) {
                matchingPlaylists.add(playlistName);
            }
        }

        // The "no results" message is sent only when neither tracks nor playlists matched.
        if (matchingTracks.isEmpty() && matchingPlaylists.isEmpty()) {
            sendChat("🔍 No tracks or playlists found containing '" + keyword + "'");
            return;
        }

        StringBuilder result = new StringBuilder("🔍 Search results for '" + keyword + "':\n");

        if (!matchingTracks.isEmpty()) {
            result.append("📀 Tracks:\n");
            for (String track : matchingTracks) {
                result.append("  • ").append(track).append("\n");
            }
        }

        if (!matchingPlaylists.isEmpty()) {
            result.append("📋 Playlists:\n");
            for (String playlist : matchingPlaylists) {
                result.append("  • ").append(playlist).append("\n");
            }
        }

        sendChat(result.toString().trim());
    }

    // ---------------------------------------------------------------------
    // Chat helper
    // ---------------------------------------------------------------------
    private void sendChat(String message) {
        class_310 client = class_310.method_1551();
        // When there is no player to show the message to, it goes to the log instead, so feedback
        // sent before a player exists is still recorded.
        if (client.field_1724 != null) {
            // Show the message in the client's own chat
            client.field_1724.method_7353(class_2561.method_30163(message), false);
        } else {
            // Fallback to logging when player not present
            LOGGER.info(message);
        }
    }
}
