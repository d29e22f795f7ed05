/*
 * Captures 16-bit mono microphone audio and returns it as ADPCM encoded to Base64 text. enable
 * opens an AudioRecord on the voice-communication source and disable releases it. readAdpcm opens
 * it lazily, so callers may poll without enabling first. Each poll reads what is buffered without
 * blocking and encodes every complete 505-sample block through the native encoder. It joins the
 * Base64 pieces and carries a partial block to the next poll in pcmbuf and readSamples.
 */
package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import www.vscomm.net.jni.Native;
import www.vscomm.net.webview.JavaScriptMethod;

public class VoipRecord {
    private int mSampleRate;
    private AudioRecord mAudioRecord = null;
    private int mMinBufferSize;
    private boolean isRecording;
    private boolean isExit;
    int readSamples = 0;
    /**
     * One encoder block: 505 samples, about 31.6 ms at 16000 Hz.
     */
    short[] pcmbuf = new short[505];
    private Native.ADPCMEncoder encoder = new Native.ADPCMEncoder();

    public VoipRecord(int sampleRate) {
        mSampleRate = sampleRate;
        isRecording = false;
    }

    private static AcousticEchoCanceler canceler;
    private static AutomaticGainControl automaticGainControl;
    private static NoiseSuppressor noiseSuppressor;
    public AudioRecord getRecorder() {
        return mAudioRecord;
    }
    void destroy() {
        disable();

        if (encoder != null) {
            encoder.destroy();
            encoder = null;
        }
    }

    void disable() {
        if (mAudioRecord != null) {
            isRecording = false;
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    void enable() {
        encoder.reset();
        if (mAudioRecord != null) return;
        mMinBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (mMinBufferSize < 0) {
            return;
        }
        // getMinBufferSize only screens out errors here. The size used is fixed at 10100 bytes,
        // about 0.32 s of 16 kHz 16-bit audio.
        mMinBufferSize = 10100;
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mMinBufferSize);


        if (mAudioRecord == null) {
            return;
        }
        mAudioRecord.startRecording();
        isRecording = true;
    }

    boolean needRecord = false;
    String jsCallback = null;

    /**
     * Reads as readAdpcm does on a thread of its own and hands the text to the page function
     * named by callback.
     */
    public void readAdpcmAsync(String callback) {
        // The thread reads jsCallback when it runs, so a later call made before then changes which
        // page function receives this result.
        jsCallback = callback;
        needRecord = true;
        new Thread() {
            public void run() {
                if (needRecord) {
                    needRecord = false;
                    JavaScriptMethod.jsCallback(jsCallback, JSONObject.quote(readAdpcm()));
                }
            }
        }.start();
    }

    public StringBuilder stringBuilder = new StringBuilder();
    public long readms = 0;
    public String readAdpcm() {
        stringBuilder.setLength(0);
        if (!isRecording) {
            enable();
        }
        if (!isRecording) {
            Log.i("readAdpcm", "!isRecording");
            // Returns the text "null", not a null reference, when the recorder could not start.
            return "null";
        }
        long tms = System.currentTimeMillis();
        // READ_NON_BLOCKING needs API 23, so older devices always get an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return "";
        // readms is 300 ms after the previous call, so a longer gap counts as stale backlog and is
        // drained.
        if (readms < tms) {
            // 丢弃积压的数据
            while (mAudioRecord.read(pcmbuf, 0, pcmbuf.length, AudioRecord.READ_NON_BLOCKING) >= 1) ;
            // the drain overwrote a partly filled block: it starts again
            readSamples = 0;
        }
        readms = tms + 300;

        {
            // Read up to 6 chunks, encode each full PCM buffer to ADPCM and append it as Base64
            byte[] bufAdpcm = new byte[256];
            int loop = 6;
            while (loop > 0) {
                --loop;
                int n = mAudioRecord.read(pcmbuf, readSamples, pcmbuf.length - readSamples, AudioRecord.READ_NON_BLOCKING);
                if (n <= 0) break;
                readSamples += n;
                // A partly filled buffer stays in readSamples and is completed on the next call
                // within 300 ms.
                if (readSamples < pcmbuf.length) continue;


                // The six reads cap one call at six blocks, about 190 ms of audio. The Base64
                // pieces are joined with no separator.
                int encodedSize = encoder.encode(bufAdpcm, pcmbuf, readSamples);
                readSamples = 0;
                String base64String = Base64.encodeToString(bufAdpcm, 0, encodedSize, Base64.NO_WRAP);
                stringBuilder.append(base64String);
            }
        }

        return stringBuilder.toString();
    }
}
