/*
 * Plays a stream of AAC packets as 16-bit mono PCM on the voice-call stream. fillPlay queues
 * packets, and a background thread started by open polls the queue, decodes each packet through
 * the native AAC decoder and writes the PCM to the AudioTrack. destroy only clears the run flag.
 * The thread then empties the queue and releases the track and decoder itself, so teardown
 * finishes later, on that thread.
 */
package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import www.vscomm.net.jni.Native;

public class VoipPlay {
    private volatile boolean isRun = true;

    Queue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();

    private AudioTrack mAudioTrack;
    private int mOutBufferSize;

    public Native.AACDecoder aacDecoder = new Native.AACDecoder();
    /**
     * This is static, so every instance shares it; pause sets it to 1.
     */
    public static int audioPlayVol=30000;
    public int id;

    private static boolean isEchoEnable = false;
    private static NoiseSuppressor noiseSuppressor = null;


    private static VoipPlay singleton = null;

    public VoipPlay(int sampleRate) {
        open(sampleRate);
    }

    public boolean open(int sampleRate) {
        // A second open on a live track returns false without starting another thread.
        if (mAudioTrack != null) return false;
        mOutBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);


        isEchoEnable = false;

        // The track buffer is ten times the minimum size for these parameters.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, mOutBufferSize *10, AudioTrack.MODE_STREAM);


        if (mAudioTrack != null)
            mAudioTrack.play();

        // Playback thread: decodes queued AAC packets and writes PCM to the track
        new Thread() {
            public void run() {

                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                byte[] pcmBuf = null;

                // decode writes into this 16384-byte buffer and returns the byte count; only a
                // positive count is played.
                pcmBuf = new byte[16384];
                while (isRun) {
                    if (mAudioTrack == null) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    byte[] temp = queue.poll();
                    if (temp != null) {
                        int nOutSize = aacDecoder.decode(pcmBuf, temp);
                        if (nOutSize > 0) {
                            mAudioTrack.write(pcmBuf, 0, nOutSize);
                        }
                    } else {
                        try {
                            // When the queue is empty the thread sleeps 80 ms, so a new packet can
                            // wait up to that long before decoding.
                            Thread.sleep(80);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Log.i("VoipPlay", "@exit@");

                queue.clear();
                close();

                Log.i("VoipPlay", "@exit ok@");
            }

        }.start();

        return true;
    }

    public void pause() {
        // Acts only while playing. flush drops audio that has been written but not yet played.
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.flush();
            mAudioTrack.pause();

            audioPlayVol = 1;
        }
    }

    private void close() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        aacDecoder.destroy();
    }

    public void destroy() {
        if (isRun) {
            isRun = false;
            Log.i("VoipPlay", "@destroy@");
        }
    }


    public void fillPlay(byte[] temp) {
        // After destroy, new packets are dropped instead of queued.
        if (isRun) {
            queue.add(temp);
        }
    }
}
