/*
 * Decodes H.264 with an Android MediaCodec. Callers push encoded frames into an 8-slot queue, and
 * a high-priority thread polls it and feeds each frame to the codec. The same thread drains
 * decoded pictures, turns semi-planar output into planar YUV 4:2:0, and passes size changes and
 * picture bytes to HSOSApi. mStopFlag is shared by callers and the thread: stop() ends the loop,
 * start() waits on stopped before launching a new thread, and destroy() joins it and releases the
 * codec. After a queue overflow or a decode stall, frames are skipped until the next key frame.
 */
package www.vscomm.net.avdecoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import www.vscomm.net.webview.HSOSApi;

public class H264HWDecoder {

    private final AVFrameQueue avFrameQueue = new AVFrameQueue( 8 );
    protected MediaCodec mCodec ;
    protected int  mVideoWidth = 1920;
    protected int  mVideoHeight = 1080;

    protected Thread mDecodeThread;
    protected volatile boolean mStopFlag = false;
    private Surface mSurface;
    private String mimeType = "video/avc";
    private boolean UseSPSandPPS = false;
    private final String TAG = "";

    /**
     * Set when a frame was dropped or output stalled, and the decode loop then discards frames
     * until a key frame arrives.
     */
    private boolean needIdr = false;

    /**
     * True while no decode thread is running, and start() polls it before launching another.
     */
    private volatile boolean stopped = true;

    public long objID;
    private H264HWDecoder self;
    boolean get_key_frame = true;

    MediaCodec.BufferInfo info;
    /**
     * Keeps mCodec.start() to a single call, because a restart after stop() reuses the same
     * started codec.
     */
    boolean started = false;

    public void destroy() {


        mStopFlag = true;
        // the decode thread ends within one pass; then the codec is given back
        try {
            mDecodeThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mCodec.stop();
        mCodec.release();
    }

    public  boolean  isStopped()
    {
        // This is the stop request, not whether the thread has finished; that is tracked by
        // stopped.
        return  mStopFlag;
    }

    public  boolean start()
    {

        // Only acts after stop(), and while running it just returns true.
        if (mStopFlag)
        {
            // wait for the previous decode thread to finish
            while (!stopped)
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Cleared only after the old loop has exited, so the old thread cannot keep running
            // alongside the new one.
            mStopFlag=false;
            startDecodingThread();
            Log.d(TAG,"start");
        }
        return  true;
    }

    public  void stop()
    {
        mStopFlag=true;
    }


    public H264HWDecoder(long id)
    {
        objID=id;
        self = this;
        mimeType="video/avc";
        mSurface=null;
        // The codec must be configured here before startDecodingThread starts it.
        initMediaCodec();
        startDecodingThread();
    }

    protected void startDecodingThread()
    {
        if (!started)
            mCodec.start();
        started = true;
        stopped = false;
        mDecodeThread = new DecodeThreadAdv();
        mDecodeThread.start();
    }

    protected class DecodeThreadAdv extends Thread
    {


        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            decodeFromQueue();
        }


        /**
         * Copies the Y plane, then splits the interleaved chroma pairs into a U plane and a V
         * plane. Type 0 takes the first byte of each pair as U, and any other type takes the
         * second. For 4x2, ysize is 8, the output is 12 bytes, and chroma bytes 8..11 go to U at
         * 8..9 and V at 10..11.
         */
        private byte[] nv12Ornv21ToYuv420P(byte[] input, int width, int height, int type) {
            int bufsize = width * height * 3 / 2;
            byte[] outData = new byte[bufsize];
            int ysize = width * height;
            byte s, t;
            System.arraycopy(input, 0, outData, 0, ysize);
            int num = 0, num_uv = 0;
            if (type == 0) {
                for (int i = 0; i < ysize / 2; i += 2) {
                    s = input[ysize + i];
                    t = input[ysize + i + 1];
                    outData[ysize + num] = s;
                    outData[ysize * 5 / 4 + num_uv] = t;
                    num++;
                    num_uv += 1;
                }
            } else {
                for (int i = 0; i < ysize / 2; i += 2) {
                    s = input[ysize + i + 1];
                    t = input[ysize + i];
                    outData[ysize + num] = s;
                    outData[ysize * 5 / 4 + num_uv] = t;
                    num++;
                    num_uv += 1;
                }
            }
            return outData;
        }
        int videow=0;
        int videoh=0;

        /**
         * Counts empty output polls down from 50 and is reset whenever a picture comes out;
         * reaching 0 means a stall.
         */
        int frame_cnt = 50;


        private  void decodeFromQueue()
        {
            long pts=0;
            while (!mStopFlag)
            {
                try {
                    AVFrameQueue.Frame frame =avFrameQueue.poll();
                    if (frame==null) {
                        Thread.sleep(50);
                        continue;
                    }
                    if (needIdr)
                    {
                        if (!frame.keyframe)
                            continue;
                        else {
                            needIdr = false;
                        }
                    }
                    // Timestamps grow by 40 per frame fed, whatever the input carried.
                    pts+=40;
                    // On a stall, queued frames are dropped, the codec is flushed and decoding
                    // waits for a key frame.
                    if (!fillFrame( 0,pts, 10000, frame.buffer, 0, frame.lens))
                    {
                        needIdr = true;
                        avFrameQueue.clear();
                        mCodec.flush();
                    }
                } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG,e.toString() );
                        // Any exception ends the loop, with the same cleanup as a stop.
                        break;
                }
            }
            avFrameQueue.clear();
            mCodec.flush();
            // Set last, so start() sees the queue cleared and the codec flushed before it
            // relaunches.
            stopped = true;
            Log.e(TAG,"decoder end");
        }

        protected boolean fillFrame(int flags, long timeStamp, long sTimeOutUs, byte[] frameData, int offset, int frameSize)
        {
            int outputIndex=0;
            // Waits up to 100 ms for an input buffer. If none comes, the frame is lost, but output
            // is still drained.
            int inputIndex = mCodec.dequeueInputBuffer(100*1000);
            if (inputIndex >= 0) {
                ByteBuffer inputBuffer = mCodec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(frameData, offset, frameSize);
                mCodec.queueInputBuffer(inputIndex, 0, frameSize, timeStamp, flags);

            } else {
                Log.e(TAG, "inputIndex=" + inputIndex);
            }
            // The first wait uses sTimeOutUs (10000 µs), later ones 10 µs, until the codec returns
            // a negative index.
            while (outputIndex >= 0) {
                outputIndex = mCodec.dequeueOutputBuffer(info, sTimeOutUs);
                sTimeOutUs= 10;
                if (outputIndex >= 0) {
                    ByteBuffer outputBuffer = mCodec.getOutputBuffer(outputIndex);
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    byte[] finalData = new byte[outputBuffer.remaining()];
                    outputBuffer.get(finalData);
                    // Width and height stay 0 if the output format lacks stride or slice-height.
                    int width = 0;
                    int height = 0;
                    MediaFormat format = mCodec.getOutputFormat();
                    int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                    if (format.containsKey("stride")) {
                        width = format.getInteger("stride");
                    }
                    if (format.containsKey("slice-height")) {
                        height = format.getInteger("slice-height");
                    }

                    switch (colorFormat)
                    {
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411Planar:
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV411PackedPlanar:
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                        {
                            // 直接p过
                            break;
                        }
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // NV12
                        {
                            finalData = nv12Ornv21ToYuv420P(finalData,width,height,0);
                            break;
                        }
                        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // NV21
                        {
                            finalData = nv12Ornv21ToYuv420P(finalData,width,height,1);
                            break;
                        }

                        default:
                        {
                        }
                    }

                    // Size is reported only when it changes, and always before the first picture.
                    if (videow != width || videoh != height)
                    {
                        videow = width;
                        videoh = height;
                        HSOSApi.h264DecoderOnSize(self, videow, videoh);
                    }

                    HSOSApi.h264DecoderOnYUV420(self,finalData);

                    // Gives the buffer back to the codec; without this the codec runs out of
                    // output buffers.
                    mCodec.releaseOutputBuffer(outputIndex, true);
                    frame_cnt = 50;

                } else if (frame_cnt > 0) {
                    --frame_cnt;
                }
            }
            // Each call ends with one empty poll. After a call that produced a picture the count
            // is 49, and 49 more calls without output bring it to 0.
            if (frame_cnt == 0) {
                frame_cnt = 50;
                Log.e(TAG, "Decoder error");
                return false;
            }
            return true;
        }
    }
    protected void initMediaCodec()
    {
         try {
            mCodec = MediaCodec.createDecoderByType(mimeType);
         } catch (IOException e) {
            e.printStackTrace();
         }
         // Configured for 1920x1080 at 25 fps, with a maximum input size of width*height, that is
         // 2,073,600 bytes.
         MediaFormat mediaFormat = MediaFormat.createVideoFormat( mimeType, mVideoWidth,mVideoHeight);
         if ( UseSPSandPPS )
         {
             mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
             mediaFormat.setByteBuffer("", ByteBuffer.wrap(new byte[]{}));
         }
         mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE,25);
         mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mVideoWidth*mVideoHeight);
         // With no surface, decoded pictures are read back as bytes in fillFrame.
         mCodec.configure(mediaFormat, mSurface , null, 0);
         info = new MediaCodec.BufferInfo();
    }

    public   boolean  pushFrame(int _id, byte [] buffer , int offset, int len, boolean idr){
        // While stopped, frames are accepted and thrown away, and true is returned.
        if (mStopFlag)
        {
            return true;
        }
        if (avFrameQueue.push(idr,_id,buffer,offset,len))
            return  true;
        // The queue is full, so the caller gets false and decoding resumes at the next key frame.
        Log.e(TAG, "pushed idr"+len);
        needIdr = true;
        return false;
    }
}
