/*
 * Exercises the native codec bridge through the page's API. It covers a software decoder that
 * draws a clip into an ImageView beside the WebView, and input that yields no picture. It also
 * covers the id tables of HSVoip, MP4Mixer and AVDecoder when every slot is taken, and the MP4
 * mixer, whose file is checked with the external ffprobe tool.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.audio.HSVoip;
import www.vscomm.net.jni.Native;

@RunWith(RobolectricTestRunner.class)
public class NativeCodecTest {

    @Test
    public void softwareDecoderShowsTheClipInItsView() throws Exception {
        Page page = Page.open();
        // The last two arguments are the picture size the bitmap must match; the view is added on
        // the main thread, so the looper is idled before looking it up.
        int id = page.api.avCodecCreate(0, 0, 64, 48);
        Page.idle();
        ImageView view = page.child(ImageView.class);
        for (byte[] unit : Clips.h264()) {
            page.api.avCodecDecoder(id, unit);
        }
        Page.idle();
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        assertEquals(48, shown.getHeight());
        // The centre pixel must be opaque, with red within 12 of 0xE0 and green and blue below 48.
        int c = shown.getPixel(32, 24);
        assertEquals(0xff, Color.alpha(c));
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0xE0) < 12 && Color.green(c) < 48 && Color.blue(c) < 48);
        page.api.avCodecClose(id);
    }

    @Test
    public void bytesThatAreNotH264GiveNoPicture() {
        Page page = Page.open();
        int id = page.api.avCodecCreate(0, 0, 64, 48);
        Page.idle();
        // A start-code-prefixed unit with a junk payload, then bytes with no start code at all.
        page.api.avCodecDecoder(id, new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3, 4, 5, 6, 7});
        page.api.avCodecDecoder(id, "not a video".getBytes());
        Page.idle();
        assertNull(page.child(ImageView.class).getDrawable());
        page.api.avCodecClose(id);
        Page.idle();
        // Decoding after close passes as long as nothing throws, here or in the idled main looper.
        page.api.avCodecDecoder(id, "after close".getBytes());
        Page.idle();
    }

    /** With every slot of the table taken, create answers 0 at once rather than searching on. */
    private static void assertFullTableRefuses(Class<?> cls, String table, IntSupplier create, IntConsumer close) throws Exception {
        // Filling every slot with the one real object makes the table full, and index is set so
        // the search starts at 1. Create then runs on another thread with a 2-second limit, so an
        // endless search fails instead of hanging. Finally empties the table, puts the object back
        // and closes it.
        int id = create.getAsInt();
        Object[] slots = (Object[]) Page.get(cls, null, table);
        Object taken = slots[id];
        Arrays.fill(slots, taken);
        Page.setStatic(cls, "index", 1);
        try {
            assertEquals(0, (int) CompletableFuture.supplyAsync(create::getAsInt).get(2, TimeUnit.SECONDS));
        } finally {
            Arrays.fill(slots, null);
            slots[id] = taken;
            close.accept(id);
        }
    }

    @Test
    public void fullTablesGiveNoId() throws Exception {
        Page page = Page.open();
        assertFullTableRefuses(HSVoip.class, "voips", page.api::HSVoipCreate, page.api::HSVoipClose);
        assertFullTableRefuses(Native.MP4Mixer.class, "mixers", page.api::MP4MixerCreate, page.api::MP4MixerClose);
        assertFullTableRefuses(Native.AVDecoder.class, "codecArray", () -> page.api.avCodecCreate(0, 0, 8, 8), page.api::avCodecClose);
        Page.idle();
    }

    @Test
    public void mp4MixerWritesTheVideoAndAudioFramesGiven() throws Exception {
        Page page = Page.open();
        File mp4 = new File(page.api.getAppPath(), "rec.mp4");
        int id = page.api.MP4MixerCreate();
        assertTrue(id > 0);
        // Convert answers -1 before a file path is set.
        assertEquals(-1, page.api.MP4MixerConvert(id));
        page.api.MP4MixerSetFilePath(id, mp4.getAbsolutePath());
        List<byte[]> video = Clips.h264();
        List<byte[]> audio = Clips.aac();
        for (int i = 0; i < video.size(); i++) {
            // Video goes as type 0 and audio as type 1, interleaved; type 2 is refused with -1.
            page.api.MP4MixerAddFrame(id, (byte) 0, (byte) 0, video.get(i), video.get(i).length);
            page.api.MP4MixerAddFrame(id, (byte) 1, (byte) 0, audio.get(i), audio.get(i).length);
        }
        assertEquals(-1, page.api.MP4MixerAddFrame(id, (byte) 2, (byte) 0, audio.get(0), audio.get(0).length));
        // Convert answers the number of frames written, video plus audio.
        assertEquals(video.size() + audio.size(), page.api.MP4MixerConvert(id));
        page.api.MP4MixerClose(id);

        // ffprobe must be on the path; -count_frames decodes every frame, and the output has one
        // compact line per stream.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,width,height,sample_rate,nb_read_frames", "-of", "compact", mp4.getAbsolutePath())
                .redirectErrorStream(true).start();
        String out = new String(probe.getInputStream().readAllBytes());
        assertEquals(0, probe.waitFor());
        assertTrue(out, out.contains("codec_name=h264|width=64|height=48|nb_read_frames=" + video.size()));
        assertTrue(out, out.contains("codec_name=aac|sample_rate=16000|nb_read_frames=" + audio.size()));
    }
}
