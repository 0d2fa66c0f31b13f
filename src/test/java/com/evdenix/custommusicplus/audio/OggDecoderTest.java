/*
 * Decodes two bundled OGG files and checks format, rate and sample count, then checks that text
 * which is not Vorbis fails with a message naming the file.
 */
package com.evdenix.custommusicplus.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openal.AL10;

class OggDecoderTest {

    static Path resource(String name) throws Exception {
        return Path.of(OggDecoderTest.class.getResource("/" + name).toURI());
    }

    @Test
    void decodesMonoAndStereoFiles() throws Exception {
        // mono.ogg: 0.25 s at 22050 Hz; stereo.ogg: 0.2 s at 44100 Hz, two interleaved channels
        OggDecoder.OggData mono = OggDecoder.decode(resource("mono.ogg"));
        assertEquals(AL10.AL_FORMAT_MONO16, mono.alFormat);
        assertEquals(22050, mono.sampleRate);
        // 0.25 s × 22050 Hz = 5512.5, so 5512 frames, one short each.
        assertEquals(5512, mono.pcm.remaining());

        OggDecoder.OggData stereo = OggDecoder.decode(resource("stereo.ogg"));
        assertEquals(AL10.AL_FORMAT_STEREO16, stereo.alFormat);
        assertEquals(44100, stereo.sampleRate);
        // 0.2 s × 44100 Hz = 8820 frames, times two channels.
        assertEquals(2 * 8820, stereo.pcm.remaining());
        assertTrue(stereo.pcm.get(1000) != 0, "decoded samples are not silent");
    }

    @Test
    void fileThatIsNotOggVorbisThrowsWithItsPath(@TempDir Path dir) throws Exception {
        // The text starts with "OggS" but holds no Vorbis stream, so stb_vorbis must still reject
        // it.
        Path broken = Files.writeString(dir.resolve("broken.ogg"), "OggS but not really vorbis");
        Exception e = assertThrows(Exception.class, () -> OggDecoder.decode(broken));
        assertTrue(e.getMessage().contains(broken.toString()), e.getMessage());
    }
}
