/*
 * Drives the H.264 hardware decoding path against a fake "video/avc" codec registered with
 * Robolectric's MediaCodec shadow. The fake codec builds each output frame from its packet's first
 * byte, so a test can tell which packets were decoded and in what order. The page-level test
 * creates a decoder through the bridge, pushes two packets, then runs main-looper tasks one at a
 * time to check each JavaScript call. Other tests drive H264HWDecoder's queue directly,
 * SYWMediaCodec's init/decode/draw cycle, and getDataFromImage's repacking of a cropped Image.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaFormat;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;

import www.glinkwin.com.glink.decoder.FFmpeg;
import www.glinkwin.com.glink.decoder.SYWMediaCodec;
import www.vscomm.net.avdecoder.H264HWDecoder;

/** Hardware H.264 decoding; Robolectric's MediaCodec shadow is the phone's decoder, given a fake codec here. */
@RunWith(RobolectricTestRunner.class)
public class HwDecoderTest {
    /**
     * An 8x4 frame has 32 luma bytes and 16 chroma bytes, 48 in all.
     */
    private static final int W = 8, H = 4;
    /** The colour format the fake codec reports, and the packets' first bytes that it was given. */
    private int colorFormat = 21;
    /**
     * The codec appends here from the decoder's thread, so every access synchronizes on the list.
     */
    private final List<Integer> decoded = new ArrayList<>();
    /**
     * A count of 0 lets process run at once; a test swaps in a latch of 1 to stall the codec, and
     * volatile makes the new latch visible to the decoder thread.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private Page page;

    @Before
    public void open() {
        page = Page.open();
        // Input and output buffers of W*H*2 = 64 bytes, enough for the 48-byte frame the codec
        // writes.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(W * H * 2, W * H * 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        try {
                            hold.await();
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                        byte id = in.get(0);
                        synchronized (decoded) {
                            decoded.add((int) id);
                        }
                        // Y is the packet's first byte, chroma counts up: 10, 11, 12, ...
                        for (int i = 0; i < W * H * 3 / 2; i++) out.put((byte) (i < W * H ? id : 10 + i - W * H));
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        // Stride W and slice height H mean the planes have no padding, so the 48
                        // output bytes are exactly Y followed by interleaved chroma.
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                        format.setInteger("stride", W);
                        format.setInteger("slice-height", H);
                    }
                }));
    }

    @After
    public void close() {
        ShadowMediaCodec.clearCodecs();
    }

    private String frame(long id, int first) {
        return "javascript:H264Decoder.onYUV420(" + id + ",'" + Base64.getEncoder().encodeToString(i420(first)) + "')";
    }

    /** What the page must get for the fake codec's output: Y, then U (10, 12, ...), then V (11, 13, ...). */
    private byte[] i420(int first) {
        // Y fills bytes 0..31, U starts at 32 and V at 40, 8 bytes each.
        byte[] out = new byte[W * H * 3 / 2];
        for (int i = 0; i < W * H; i++) out[i] = (byte) first;
        for (int i = 0; i < W * H / 4; i++) {
            // The codec writes chroma 10, 11, ..., 25; with format 21 the even positions are U
            // (10, 12, ..., 24) and the odd ones V, otherwise U is read from 11, 13, ... and V is
            // one less.
            int u = colorFormat == 21 ? 10 + 2 * i : 11 + 2 * i;
            out[W * H + i] = (byte) u;
            out[W * H * 5 / 4 + i] = (byte) (colorFormat == 21 ? u + 1 : u - 1);
        }
        return out;
    }

    private void decodeToThePage(int format) throws Exception {
        // Set before the decoder is created, so onConfigured reports this format.
        colorFormat = format;
        decoded.clear();
        long id = page.api.h264DecoderCreate();
        // A key frame starting with 1, then a non-key frame starting with 2; these bytes become
        // each frame's Y value.
        page.api.h264DecoderPushFrame(id, new byte[]{1, 0, 0, 1}, true);
        page.api.h264DecoderPushFrame(id, new byte[]{2, 0, 0, 1}, false);
        // Polls up to 100 x 20 ms for both packets to pass the codec, then waits longer for the
        // results to be posted to the main looper.
        for (int i = 0; i < 100 && decoded.size() < 2; i++) Thread.sleep(20);
        Thread.sleep(100);
        // the page is told one call a main-loop task: the size, then each frame
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (String js : new String[]{"javascript:H264Decoder.onSize(" + id + "," + W + "," + H + ")", frame(id, 1), frame(id, 2)}) {
            // Each runOneTask must deliver exactly the next expected call, so merged, reordered or
            // missing calls fail.
            main.runOneTask();
            assertEquals(js, shadowOf(page.activity.mWebView).getLastEvaluatedJavascript());
        }
        // The decoder is found in HSOSApi's static objMap by its id, and its thread is read before
        // destroy removes it.
        Thread thread = (Thread) Page.get(H264HWDecoder.class, ((Map<?, ?>) Page.get(HSOSApi.class, null, "objMap")).get(id), "mDecodeThread");
        page.api.h264DecoderDestroy(id);
        // Destroy must not return while the decode thread still runs.
        assertFalse(thread.isAlive());
    }

    @Test
    public void nv12AndNv21FramesReachThePageAsI420() throws Exception {
        decodeToThePage(21);
        // The second run uses the other chroma order on a fresh decoder.
        decodeToThePage(39);
    }

    @Test
    public void fullQueueRefusesFramesUntilTheNextKeyFrame() throws Exception {
        hold = new CountDownLatch(1);
        H264HWDecoder decoder = new H264HWDecoder(1);
        assertTrue(decoder.pushFrame(0, new byte[]{1}, 0, 1, true));
        Thread.sleep(200); // the decoder thread takes frame 1 and waits in the codec
        // pushFrame answers false once the queue is full; six non-key frames fit while the thread
        // holds frame 1.
        int pushed = 0;
        while (decoder.pushFrame(0, new byte[]{2}, 0, 1, false)) pushed++;
        assertEquals(6, pushed);
        hold.countDown();
        Thread.sleep(200); // the frames left in the queue are dropped: none is a key frame
        // Once the queue has drained, a key frame is accepted again.
        assertTrue(decoder.pushFrame(0, new byte[]{3}, 0, 1, true));
        for (int i = 0; i < 100 && decoded.size() < 2; i++) Thread.sleep(20);
        decoder.destroy();
        assertEquals(List.of(1, 3), decoded);
    }

    @Test
    public void sywMediaCodecDecodesAndReportsTheSize() throws Exception {
        SYWMediaCodec codec = new SYWMediaCodec();
        assertTrue(codec.decoderInit(new FFmpeg(), W, H));
        // Offset 1 and length 4 pass the packet starting at 7, so the codec records 7 and not 0.
        assertEquals(1, codec.decoderFrame(new byte[]{0, 7, 0, 0, 1}, 1, 4));
        assertEquals(List.of(7), decoded);
        assertEquals(2, codec.drawFrame());
        assertEquals(W, codec.w);
        assertEquals(H, codec.h);
    }

    /** A 6x6 image cropped to 4x4 at (2,2): Y rows 8 bytes apart, U and V interleaved, pixel stride 2. */
    private static Image image() {
        // Y bytes hold their own index 0..47; the 24 chroma bytes hold 100..123 and are shared by
        // U and V.
        byte[] y = new byte[8 * 6], uv = new byte[8 * 3];
        for (int i = 0; i < y.length; i++) y[i] = (byte) i;
        for (int i = 0; i < uv.length; i++) uv[i] = (byte) (100 + i);
        // V is the same array from offset 1, so with pixel stride 2 U reads even positions and V
        // reads odd ones.
        Image.Plane[] planes = {plane(ByteBuffer.wrap(y), 8, 1), plane(ByteBuffer.wrap(uv), 8, 2),
                plane(ByteBuffer.wrap(uv, 1, uv.length - 1).slice(), 8, 2)};
        Image image = new Image() {
            { mIsImageValid = true; }
            public int getFormat() { return ImageFormat.YUV_420_888; }
            public int getWidth() { return 6; }
            public int getHeight() { return 6; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() {}
        };
        image.setCropRect(new Rect(2, 2, 6, 6));
        return image;
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    @Test
    public void imagePlanesAreRepackedToI420AndNv21() {
        // Crop rows 2..5 at columns 2..5 with row stride 8: row 2 gives 16 + 2 = 18..21, then
        // 26..29, 34..37 and 42..45.
        byte[] yCrop = {18, 19, 20, 21, 26, 27, 28, 29, 34, 35, 36, 37, 42, 43, 44, 45};
        byte[] i420 = SYWMediaCodec.getDataFromImage(image(), 1);
        // Chroma is half resolution, so the crop covers chroma rows and columns 1..2: U at 8 + 2 =
        // 10 is 110, then 112, 118, 120, and each V is one more; mode 1 gives U then V.
        assertArrayEquals(concat(yCrop, new byte[]{110, 112, 118, 120}, new byte[]{111, 113, 119, 121}), i420);
        byte[] nv21 = SYWMediaCodec.getDataFromImage(image(), 2);
        // Mode 2 interleaves V before U with no third part, and mode 3 must throw
        // IllegalArgumentException.
        assertArrayEquals(concat(yCrop, new byte[]{111, 110, 113, 112, 119, 118, 121, 120}, new byte[0]), nv21);
        try {
            SYWMediaCodec.getDataFromImage(image(), 3);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }
}
