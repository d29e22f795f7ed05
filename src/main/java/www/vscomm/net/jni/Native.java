/*
 * Java wrappers around objects of the native hsnet library: MP4Mixer, ADPCMEncoder, AVDecoder and
 * AACDecoder. Each wrapper keeps the native handle from its create call, and MP4Mixer,
 * ADPCMEncoder and AACDecoder skip the native side, returning 0 where they return a value, once
 * destroy has cleared that handle to 0. MP4Mixer and AVDecoder also keep static 256-slot tables so
 * other code can address instances by small integer ids, with 0 meaning creation failed. AVDecoder
 * turns each decoded picture into a Bitmap and hands it to H5WebView.
 */
package www.vscomm.net.jni;

import android.graphics.Bitmap;
import android.util.Log;

import www.vscomm.net.webview.H5WebView;

public class Native {

    static {
        // Loaded when the class initialises, before any native method here can be called.
        System.loadLibrary("hsnet");
    }

    private static native void MP4MixerClose(long pObj);
    private static native int MP4MixerConvert(long pObj);
    private static native long MP4MixerCreate();
    private static native long MP4MixerSetFilePath(long pObj, String path);
    private static native int MP4MixerAddFrame(long pObj, byte type, byte channel , byte[] frame, int frameLen);

    public static class MP4Mixer{
        /**
         * Indexed by id; slot 0 is never filled, so 0 can signal failure from create.
         */
        static MP4Mixer[] mixers = new MP4Mixer[256];

        long obj;

        public MP4Mixer(){
            obj = MP4MixerCreate();
        }

        public void setPath(String path){
            MP4MixerSetFilePath(obj, path);
        }

        public void destroy(){
            if(obj != 0) {
                MP4MixerClose(obj);
                // Clearing the handle makes a repeated destroy and any later call skip the native
                // side.
                obj = 0;
            }
        }

        public int addFrame(byte type, byte channel , byte[] frame, int frameLen){
            if(obj != 0) {
                return MP4MixerAddFrame(obj, type, channel, frame, frameLen);
            }
            return 0;
        }

        public int convert(){
            if(obj != 0) {
                return MP4MixerConvert(obj);
            }
            return 0;
        }

        /**
         * Last id handed out; the next search starts just after it, so a freed id is reused only
         * after the scan wraps round.
         */
        static int index = 1;

        static public int create(){
            synchronized (mixers) {
                int id = index + 1;
                boolean ok = false;
                // Scans upward, wraps from 256 to 1 and stops on reaching index again without
                // examining that slot. With index 1 the first call returns 2; with index 255, id
                // 256 wraps to 1, which is taken if free.
                while (id != index) {
                    if (id >= mixers.length) {
                        id = 1;
                        continue;
                    }

                    if (mixers[id] == null) {
                        ok = true;
                        break;
                    }

                    id++;
                }

                if(ok) {
                    Log.i("MP4Mixer", "create=" + id);
                    mixers[id] = new MP4Mixer();
                    index = id;
                    return id;
                }

                Log.e("MP4Mixer", "create full");

                return 0;
            }
        }

        static public void setPath(int id, String path){
            // The static forwarders read the slot without the lock and do nothing or return 0 when
            // it is empty.
            if(mixers[id] != null) {
                mixers[id].setPath(path);
            }
        }

        static public int convert(int id){
            if(mixers[id] != null) {
                return mixers[id].convert();
            }
            return 0;
        }

        static public int add(int id, byte type, byte channel , byte[] frame, int frameLen){
            if(mixers[id] != null) {
                return mixers[id].addFrame(type, channel, frame, frameLen);
            }
            return 0;
        }

        static public void close(int id){
            synchronized (mixers) {
                if(mixers[id] != null) {
                    // The native object is closed before its slot is freed, both under the lock,
                    // so create cannot reissue the id while the old object is still open.
                    mixers[id].destroy();
                    mixers[id] = null;
                }
            }
        }

    };

    private static native long ADPCMEncCreate();
    private static native void ADPCMEncClose(long codecObj);
    private static native int ADPCMEncEncode(long codecObj, byte[] adpcm, short[] pcm, int len);
    private static native void ADPCMEncReset(long codecObj);


    public static class ADPCMEncoder{
        public long obj;

        public ADPCMEncoder(){
            obj = ADPCMEncCreate();
        }

        public void reset(){
            if(obj != 0) {
                ADPCMEncReset(obj);
            }
        }

        public void destroy(){
            if(obj != 0) {
                ADPCMEncClose(obj);
                obj = 0;
            }
        }

        public int encode(byte[] adpcm, short[] pcm, int len){
            if(obj != 0) {
                return ADPCMEncEncode(obj, adpcm, pcm, len);
            }
            return 0;
        }
    }

    public static native long AVCodecCreate();
    public static native int  AVCodecDecoderRGB(long codecObj, int[] rgb, byte[] data, int offset, int len);
    public static native void AVCodecClose(long codecObj);

    public static class AVDecoder{
        public long codec;
        /**
         * Current bitmap size, 0 until the first picture, so the first nonzero result always
         * allocates a bitmap.
         */
        private int img_w = 0;
        private int img_h = 0;

        private  int[] rgbBuf;
        private Bitmap bitmap = null;


        static AVDecoder[] codecArray = new AVDecoder[256];

        static int index = 1;
        public static int create(){
            synchronized (codecArray) {
                int id = index + 1;
                boolean ok = false;
                while (id != index) {
                    if (id >= codecArray.length) {
                        id = 1;
                        continue;
                    }

                    if (codecArray[id] == null) {
                        ok = true;
                        break;
                    }

                    id++;
                }

                if(ok) {
                    codecArray[id] = new AVDecoder();
                    codecArray[id].parentId = id;
                    Log.i("AVDecoder", "create=" + id);
                    index = id;
                    return id;
                }

                Log.e("AVDecoder", "create full");

                return 0;
            }
        }

        public static void close(int id) {
            synchronized (codecArray) {
                if (codecArray[id] != null) {
                    codecArray[id].destroy();
                    codecArray[id] = null;
                    Log.i("AVDecoder", "close=" + id);
                }
            }
        }

        public static int decoder(int id, byte[] data) {
            if (codecArray[id] == null) return 0;
            return codecArray[id].decoder(data);
        }

        private int parentId;

        public AVDecoder(){
            codec = AVCodecCreate();
            if(codec != 0) {
                // Allocated only when a codec exists; otherwise rgbBuf stays null.
                rgbBuf = new int[2074680];
            }
        }
        public void destroy(){
            if(codec != 0) {
                AVCodecClose(codec);
                codec = 0;
            }
        }

        public int decoder(byte[] data){
            int ret = AVCodecDecoderRGB(codec, rgbBuf, data, 0, data.length);
            // A zero result skips the bitmap update and is returned as is; any other value is read
            // as a packed width and height.
            if(ret != 0){
                // width in the high 16 bits, height in the low 16 bits
                int w = (ret >> 16);
                // For example ret 0x02800168 gives w 0x0280 = 640 and h 0x0168 = 360.
                int h = ret & 0xffff;

                if(img_w != w || img_h != h){
                    img_w = w;
                    img_h = h;

                    // The bitmap is rebuilt only on a size change, recycling the old one;
                    // otherwise the same Bitmap object is refilled each frame.
                    if(bitmap != null){
                        bitmap.recycle();
                    }

                    bitmap = Bitmap.createBitmap(img_w, img_h, Bitmap.Config.ARGB_8888);
                }
                // With stride img_w from index 0, rgbBuf must hold at least w times h pixels.
                bitmap.setPixels(rgbBuf, 0, img_w, 0,0, img_w, img_h);
                // parentId, set by create, tags the bitmap with this decoder's slot id.
                H5WebView.videoImageUpdate(parentId,bitmap);
            }
            return ret;
        }
    }

    private static native long AACCodecCreate();
    private static native int AACCodecDecode(long codecObj, byte[] pcm, byte[] aac, int size);
    private static native void AACCodecClose(long codecObj);


    public static class AACDecoder{
        public long obj = 0;

        public AACDecoder(){
            obj = AACCodecCreate();
        }

        public int decode(byte[] pcm, byte[] aac){
            // The whole aac array is passed as input.
            if(obj == 0) return 0;
            return AACCodecDecode(obj, pcm, aac, aac.length);
        }

        public void destroy(){
            if(obj != 0){
                AACCodecClose(obj);
                obj = 0;
            }
        }
    };

}
