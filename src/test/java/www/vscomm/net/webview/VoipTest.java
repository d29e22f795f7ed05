/*
 * Tests the VoIP audio bridge: creating a call switches the audio mode, microphone samples reach
 * the page as Base64 IMA ADPCM blocks, and AAC frames are played as PCM. Robolectric's AudioRecord
 * shadow reads from the mic array, which the test fills with a tone as it goes. A reference
 * decoder then decodes the returned text for comparison with those samples.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VoipTest {
    private Page page;
    /** What the microphone has to give: fed by the test, read by AudioRecord. */
    private final short[] mic = new short[505 * 8];
    /**
     * Samples written by feed, and samples already handed to AudioRecord; both change only under
     * the mic lock.
     */
    private int micFed, micRead;

    @Before
    public void open() {
        page = Page.open();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean isBlocking) {
                synchronized (mic) {
                    // Returns only samples that are fed but unread, and 0 when none wait, so reads
                    // never block.
                    int n = Math.min(size, micFed - micRead);
                    System.arraycopy(mic, micRead, buf, offset, n);
                    micRead += n;
                    return n;
                }
            }
        });
    }

    @After
    public void close() {
        ShadowAudioRecord.clearSource();
    }

    private void feed(int samples) {
        synchronized (mic) {
            for (int i = 0; i < samples; i++, micFed++) {
                // A 440 Hz tone at 16 kHz with peak 8000; mic holds 4040 samples, more than the
                // 3635 the tests feed.
                mic[micFed] = (short) (8000 * Math.sin(2 * Math.PI * 440 * micFed / 16000.0));
            }
        }
    }

    /**
     * Step sizes, indexed 0..88 by the clamp in decodeBlock.
     */
    private static final int[] STEPS = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55,
            60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494,
            544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
            3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289,
            16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    /**
     * Index change for the nibble's low three bits.
     */
    private static final int[] INDEX = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** Reference IMA ADPCM decoding of one 256-byte mono WAV block into 505 samples. */
    private static short[] decodeBlock(byte[] b) {
        short[] out = new short[505];
        // Header: predictor as a signed little-endian 16-bit value in bytes 0 and 1, step index in
        // byte 2; byte 3 is skipped.
        int pred = (short) ((b[0] & 0xff) | b[1] << 8), index = b[2];
        out[0] = (short) pred;
        for (int i = 0; i < 504; i++) {
            // 252 data bytes give 504 nibbles, low half first: i = 0 is the low half of b[4] and i
            // = 1 its high half.
            int nib = (b[4 + i / 2] >> ((i & 1) * 4)) & 0xf, step = STEPS[index];
            // diff is step/8, plus step, step/2 and step/4 for bits 2, 1 and 0; bit 3 subtracts
            // it.
            int diff = step >> 3;
            if ((nib & 4) != 0) diff += step;
            if ((nib & 2) != 0) diff += step >> 1;
            if ((nib & 1) != 0) diff += step >> 2;
            pred = Math.max(-32768, Math.min(32767, (nib & 8) != 0 ? pred - diff : pred + diff));
            index = Math.max(0, Math.min(88, index + INDEX[nib & 7]));
            out[i + 1] = (short) pred;
        }
        return out;
    }

    /** The blocks of HSVoipReadAdpcm's text (one Base64 run of 344 characters each), decoded. */
    private static List<short[]> blocks(String text) {
        // 256 bytes take 86 groups of 4 Base64 characters, 344 in all, with nothing between
        // blocks.
        assertEquals(0, text.length() % 344);
        List<short[]> list = new ArrayList<>();
        for (int i = 0; i < text.length(); i += 344) {
            byte[] block = Base64.getDecoder().decode(text.substring(i, i + 344));
            assertEquals(256, block.length);
            list.add(decodeBlock(block));
        }
        return list;
    }

    /** Two blocks that decode close to the microphone's samples from first on. */
    private void assertMatchesMic(List<short[]> decoded, int first) {
        // Two blocks of 505 give 1010 samples, each within 800 of the tone; when first is 0, the
        // first 32 are skipped.
        assertEquals(2, decoded.size());
        // the encoder's step size settles in the stream's first samples
        for (int i = first == 0 ? 32 : 0; i < 1010; i++) {
            assertTrue("sample " + (first + i), Math.abs(decoded.get(i / 505)[i % 505] - mic[first + i]) < 800);
        }
    }

    private AudioManager audio() {
        return (AudioManager) page.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void createSwitchesToCommunicationAndCloseRestores() {
        int id = page.api.HSVoipCreate();
        assertTrue(id > 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
        assertTrue(audio().isSpeakerphoneOn());
        page.api.HSVoipClose(id);
        assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
        assertFalse(audio().isSpeakerphoneOn());
        // A closed id reads as empty text, and mic enable and play on it must not throw.
        assertEquals("", page.api.HSVoipReadAdpcm(id, 0));
        page.api.HSVoipMicEnable(id, 1);
        page.api.HSVoipPlay(id, new byte[16]);
        // The next create gives the following id rather than reusing the closed one.
        assertEquals(id + 1, page.api.HSVoipCreate());
    }

    @Test
    public void microphoneReachesThePageAsAdpcm() throws Exception {
        int id = page.api.HSVoipCreate();
        page.api.HSVoipMicEnable(id, 1);
        assertEquals("", page.api.HSVoipReadAdpcm(id, 0));
        // 1110 samples make two full blocks of 505 with 100 left over.
        feed(505 * 2 + 100);
        assertMatchesMic(blocks(page.api.HSVoipReadAdpcm(id, 0)), 0);

        // 910 more complete two blocks from sample 1010, delivered through the page call onAdpcm.
        feed(505 * 2 - 100);
        page.api.HSVoipReadAdpcmAsync(id, "onAdpcm");
        String js = page.await("javascript:onAdpcm(");
        // The argument is a JSON string literal, so it is parsed as a one-element array to unquote
        // it.
        String text = new JSONArray("[" + Page.args(js) + "]").getString(0);
        assertMatchesMic(blocks(text), 1010);

        // after 300 ms a partly filled block goes with the backlog
        Thread.sleep(350);
        page.api.HSVoipReadAdpcm(id, 0);
        // After the wait and a read, neither 100 nor then 605 fed samples give text; the read
        // after 1010 more gives two blocks matching exactly the last 1010 fed.
        feed(100);
        assertEquals("", page.api.HSVoipReadAdpcm(id, 0));
        Thread.sleep(350);
        feed(505);
        assertEquals("", page.api.HSVoipReadAdpcm(id, 0));
        feed(1010);
        assertMatchesMic(blocks(page.api.HSVoipReadAdpcm(id, 0)), micFed - 1010);
        page.api.HSVoipClose(id);
    }

    @Test
    public void aacFromTheCameraIsPlayedAsPcm() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        List<AudioTrack> tracks = new ArrayList<>();
        // Collects every PCM byte written to any AudioTrack and the track it went to.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
                tracks.add(track);
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            int id = page.api.HSVoipCreate();
            List<byte[]> frames = Clips.aac();
            for (byte[] frame : frames) {
                page.api.HSVoipPlay(id, frame);
            }
            // Each AAC frame must give 1024 16-bit samples, or 2048 bytes; polls up to 2 s for all
            // of them.
            for (int i = 0; i < 200 && played.size() < frames.size() * 2048; i++) Thread.sleep(10);
            assertEquals(frames.size() * 1024 * 2, played.size());
            assertEquals(16000, tracks.get(0).getSampleRate());
            page.api.HSVoipClose(id);
            // Play after close must write nothing more.
            page.api.HSVoipPlay(id, frames.get(0));
            Thread.sleep(300);
            assertEquals(frames.size() * 1024 * 2, played.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
