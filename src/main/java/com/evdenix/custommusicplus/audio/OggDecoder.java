/*
 * Reads the whole file into native memory, opens it with stb_vorbis, maps its channel count to an
 * OpenAL 16-bit format and decodes the stream, interleaved, into one short buffer. That buffer is
 * returned in an OggData with the format and sample rate. The native decoder is closed on every
 * way out of decode, including a throw, while the short buffer it filled is separate and outlives
 * it.
 */
package com.evdenix.custommusicplus.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;

/**
 * Decodes a whole OGG Vorbis file with stb_vorbis into 16-bit PCM for one OpenAL buffer.
 */
public class OggDecoder {

    public static class OggData {
        public final ShortBuffer pcm; // interleaved 16-bit samples, in a buffer that Java frees
        public final int alFormat; // AL_FORMAT_MONO16 or AL_FORMAT_STEREO16
        public final int sampleRate;
        public OggData(ShortBuffer pcm, int alFormat, int sampleRate) {
            this.pcm = pcm;
            this.alFormat = alFormat;
            this.sampleRate = sampleRate;
        }
    }

    /**
     * Throws IOException when the file can't be read, when stb_vorbis rejects it, or when it has
     * other than one or two channels.
     */
    public static OggData decode(Path path) throws IOException {
        byte[] bytes = Files.readAllBytes(path);
        // stb_vorbis reads from native memory, which must stay alive until the decoder is closed.
        ByteBuffer file = BufferUtils.createByteBuffer(bytes.length).put(bytes).flip();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer error = stack.mallocInt(1);
            // Returns 0 on failure and leaves the stb_vorbis error code in error.
            long decoder = STBVorbis.stb_vorbis_open_memory(file, error, null);
            if (decoder == 0L) {
                throw new IOException("Not a valid Ogg Vorbis file (stb_vorbis error " + error.get(0) + "): " + path);
            }
            try {
                STBVorbisInfo info = STBVorbisInfo.malloc(stack);
                STBVorbis.stb_vorbis_get_info(decoder, info);
                int channels = info.channels();
                int alFormat = switch (channels) {
                    case 1 -> AL10.AL_FORMAT_MONO16;
                    case 2 -> AL10.AL_FORMAT_STEREO16;
                    default -> throw new IOException("Unsupported channel count " + channels + ": " + path);
                };
                // Capacity is frames per channel times channels: a 0.25 s mono file at 22050 Hz
                // gives 5512 shorts, and a 0.2 s stereo one at 44100 Hz gives 8820 × 2 = 17640.
                ShortBuffer pcm = BufferUtils.createShortBuffer(
                        STBVorbis.stb_vorbis_stream_length_in_samples(decoder) * channels);
                int frames = STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm);
                // The call returns frames, not shorts, so the limit is frames × channels and
                // remaining() then counts only decoded samples.
                pcm.limit(frames * channels);
                // info lives on the MemoryStack frame, so its sample rate must be read here,
                // before the try-with-resources pops it.
                return new OggData(pcm, alFormat, info.sample_rate());
            } finally {
                STBVorbis.stb_vorbis_close(decoder);
            }
        }
    }
}
