/*
 * Drives a real AudioPlayer on an output that plays in real time, so the tests wait with sleeps
 * longer than the 0.25 s track. JUnit gives each test a new instance, so each gets its own player,
 * and cleanup runs after each.
 */
package com.evdenix.custommusicplus.audio;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs on OpenAL Soft's null output (ALSOFT_DRIVERS=null, set by the build), which plays in real time. */
class AudioPlayerTest {
    private final AudioPlayer player = new AudioPlayer();

    @AfterEach
    void closeDevice() {
        player.cleanup();
    }

    @Test
    void pausedHoldsResumeOnlyRestartsPausedAndEndedOrStoppedCountsAsStopped() throws Exception {
        Path track = OggDecoderTest.resource("mono.ogg"); // 0.25 s
        assertTrue(player.isStopped(), "nothing loaded yet");

        assertTrue(player.play(track));
        assertFalse(player.isStopped(), "playing");
        player.pause();
        // 500 ms is twice the track's length, so the track would have ended were the pause not
        // held.
        Thread.sleep(500);
        assertFalse(player.isStopped(), "a paused track does not run out");

        player.resume();
        Thread.sleep(500);
        assertTrue(player.isStopped(), "stopped after the track ends");
        // Once a track has ended, resume must not start it again.
        player.resume();
        assertTrue(player.isStopped(), "resume does not replay an ended track");

        assertTrue(player.play(track));
        player.stop();
        assertTrue(player.isStopped(), "stopped after stop()");
        player.resume();
        assertTrue(player.isStopped(), "resume does not restart a stopped track");
    }

    @Test
    void unsupportedOrUndecodableFileIsNotPlayed(@TempDir Path dir) throws Exception {
        // An .mp3 and an .ogg holding plain text are both refused with false, and neither leaves
        // anything playing.
        assertFalse(player.play(Files.writeString(dir.resolve("song.mp3"), "ID3")));
        assertFalse(player.play(Files.writeString(dir.resolve("song.ogg"), "not vorbis")));
        assertTrue(player.isStopped());
    }
}
