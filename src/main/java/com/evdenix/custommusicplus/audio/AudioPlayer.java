/*
 * Plays one OGG file at a time through OpenAL, keeping a single device, context, source and buffer
 * as instance state. The first play opens the default device through ensureInit, and each later
 * play stops and deletes the previous source and buffer before building new ones from the decoded
 * data. pause, resume and isStopped act only on the current source and return quietly when there
 * is none. cleanup releases everything and clears the initialized flag, so the next play reopens
 * the device from scratch.
 */
package com.evdenix.custommusicplus.audio;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.util.Locale;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioPlayer {
    private static final Logger LOGGER = LoggerFactory.getLogger("CustomMusic+ AudioPlayer");

    /**
     * device and context are native handles where 0 means not open; sourceId and bufferId are
     * OpenAL names where 0 means none exists.
     */
    private long device = 0L;
    private long context = 0L;
    private int sourceId = 0;
    private int bufferId = 0;

    /**
     * Set only once ensureInit has finished every step, and reset by cleanup so the next play
     * reinitializes.
     */
    private boolean initialized = false;

    public boolean play(Path audioPath) {
        try {
            LOGGER.info("Attempting to play: {}", audioPath);
            ensureInit();
            // Stopping first deletes the source, so the old buffer is no longer attached to it
            // when clearBuffer deletes that buffer.
            stop(); // stop existing
            clearBuffer();

            String fileName = audioPath.getFileName().toString().toLowerCase(Locale.ROOT);
            int dot = fileName.lastIndexOf('.');
            // For example "Song.OGG" gives "ogg", while a name with no dot gives "" and goes to
            // the unsupported branch.
            String ext = dot >= 0 ? fileName.substring(dot + 1) : "";

            if ("ogg".equals(ext)) {
                OggDecoder.OggData data = OggDecoder.decode(audioPath);
                LOGGER.info("Decoded OGG: {} channels, {} Hz, {} samples",
                        data.alFormat == AL10.AL_FORMAT_MONO16 ? 1 : 2,
                        data.sampleRate,
                        data.pcm.remaining());

                bufferId = AL10.alGenBuffers();
                // Each checkALError throws on a pending error, which sends control to the catch
                // block below.
                checkALError("alGenBuffers");

                AL10.alBufferData(bufferId, data.alFormat, data.pcm, data.sampleRate);
                checkALError("alBufferData");

                sourceId = AL10.alGenSources();
                checkALError("alGenSources");

                // Set up source relative to the listener
                AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(sourceId, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
                AL10.alSource3f(sourceId, AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);
                AL10.alSourcei(sourceId, AL10.AL_BUFFER, bufferId);
                AL10.alSourcef(sourceId, AL10.AL_GAIN, 1.0f);
                AL10.alSourcef(sourceId, AL10.AL_PITCH, 1.0f);

                checkALError("alSource setup");

                // Playback then runs inside OpenAL, and callers poll isStopped to learn when the
                // track has ended.
                AL10.alSourcePlay(sourceId);
                checkALError("alSourcePlay");

                LOGGER.info("Successfully started playback for: {}", audioPath);
                return true;
            } else {
                LOGGER.warn("Unsupported audio format: {}", ext);
                return false;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to play '{}': {}", audioPath, e.getMessage());
            e.printStackTrace();
            // A failed play leaves no source behind, so isStopped() lets the queue move on; a failed
            // first play also closes the device and context it opened.
            if (initialized) stop(); else cleanup();
            return false;
        }
    }

    public void pause() {
        if (!initialized || sourceId == 0) return;
        AL10.alSourcePause(sourceId);
    }

    public void resume() {
        if (!initialized || sourceId == 0) return;
        // Only a paused source is restarted; on a playing or stopped source this does nothing.
        int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
        if (state == AL10.AL_PAUSED) AL10.alSourcePlay(sourceId);
    }

    public void stop() {
        if (!initialized || sourceId == 0) return;
        AL10.alSourceStop(sourceId);
        AL10.alDeleteSources(sourceId);
        sourceId = 0;
    }

    public boolean isStopped() {
        if (!initialized || sourceId == 0) return true;
        // A paused source, or one not yet played, does not count as stopped; only a finished or
        // stopped one does.
        int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
        return state == AL10.AL_STOPPED;
    }

    public void update() {
    }

    /**
     * Each handle is released only if it is set, and is then zeroed, so a second cleanup call does
     * nothing.
     */
    public void cleanup() {
        stop();
        clearBuffer();

        if (context != 0L) {
            // The context stops being current before it is destroyed, and it is destroyed before
            // its device is closed.
            ALC10.alcMakeContextCurrent(0L);
            ALC10.alcDestroyContext(context);
            context = 0L;
        }
        if (device != 0L) {
            ALC10.alcCloseDevice(device);
            device = 0L;
        }
        initialized = false;
    }

    /**
     * A throw from here leaves initialized false, so the catch in play calls cleanup to close
     * whatever was already opened.
     */
    private void ensureInit() {
        if (initialized) return;

        LOGGER.info("Initializing OpenAL...");

        // Open default device
        device = ALC10.alcOpenDevice((ByteBuffer) null);
        if (device == 0L) {
            throw new IllegalStateException("Failed to open default OpenAL device");
        }
        LOGGER.info("OpenAL device opened: {}", device);

        // Create context and make current
        context = ALC10.alcCreateContext(device, (IntBuffer) null);
        if (context == 0L) {
            throw new IllegalStateException("Failed to create OpenAL context");
        }
        LOGGER.info("OpenAL context created: {}", context);

        ALC10.alcMakeContextCurrent(context);
        // AL10 calls work only after these capabilities exist for the current context, so this
        // must follow alcMakeContextCurrent.
        ALCCapabilities alcCaps = ALC.createCapabilities(device);
        AL.createCapabilities(alcCaps);

        // Set listener position
        AL10.alListener3f(AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
        AL10.alListener3f(AL10.AL_VELOCITY, 0.0f, 0.0f, 0.0f);
        AL10.alListenerf(AL10.AL_GAIN, 1.0f);

        initialized = true;
        LOGGER.info("OpenAL initialization complete");
    }

    private void checkALError(String operation) {
        // alGetError also clears the pending error, so each check covers only the calls made since
        // the previous check.
        int error = AL10.alGetError();
        if (error != AL10.AL_NO_ERROR) {
            String errorMsg = switch (error) {
                case AL10.AL_INVALID_NAME -> "AL_INVALID_NAME";
                case AL10.AL_INVALID_ENUM -> "AL_INVALID_ENUM";
                case AL10.AL_INVALID_VALUE -> "AL_INVALID_VALUE";
                case AL10.AL_INVALID_OPERATION -> "AL_INVALID_OPERATION";
                case AL10.AL_OUT_OF_MEMORY -> "AL_OUT_OF_MEMORY";
                default -> "Unknown error: " + error;
            };
            LOGGER.error("OpenAL error during {}: {}", operation, errorMsg);
            throw new IllegalStateException("OpenAL error during " + operation + ": " + errorMsg);
        }
    }

    private void clearBuffer() {
        if (bufferId != 0) {
            AL10.alDeleteBuffers(bufferId);
            bufferId = 0;
        }
    }
}
