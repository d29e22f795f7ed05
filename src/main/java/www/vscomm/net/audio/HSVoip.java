/*
 * Keeps a process-wide table of voice sessions, each pairing a VoipPlay and a VoipRecord at 16000
 * Hz, reached through static methods keyed by an integer id. create hands out ids and destroy
 * tears a session down. The other static methods do nothing, or return an empty string, when the
 * slot is empty. Opening a session switches the device to communication mode with the speakerphone
 * on; destroying one switches back to normal.
 */
package www.vscomm.net.audio;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import www.vscomm.net.webview.H5WebView;

public class HSVoip {
    /**
     * Holds the id handed out last. The next search starts after it, so ids go round instead of
     * reusing the lowest free one.
     */
    static int index = 1;
   static HSVoip[] voips = new HSVoip[256];

    VoipRecord voipRecord;
    VoipPlay voipPlay;

    private int id = 0;

    public static int create() {
        synchronized (voips) {
            // Since index starts at 1, the first id given is 2. When slots 1 to 255 are all taken,
            // the scan stops on reaching index again and returns 0, which is never a real id.
            for (int i = index + 1; i != index; i++) {
                // Wraps back to 1, skipping slot 0, through the exit test.
                if (i >= voips.length) {
                    i = 0;
                    continue;
                }
                if (voips[i] == null) {
                    Log.i("HSVoip", "create=" + i);
                    voips[i] = new HSVoip(i);
                    index = i;
                    return i;
                }
            }
            Log.e("HSVoip", "create full");
        }
        return 0;
    }

    /**
     * id must be within 0..255, or the array access throws.
     */
    public static void destroy(int id) {
        synchronized (voips) {
            if (voips[id] != null) {
                Log.i("HSVoip", "destroy="+id);
                voips[id].voipPlay.destroy();
                voips[id].voipRecord.destroy();
                voips[id] = null;

                // The audio mode is reset for the whole device, whether or not other sessions
                // remain.
                AudioManager audioManager = (AudioManager) H5WebView.mainActive.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setMode(AudioManager.MODE_NORMAL);

                audioManager.setSpeakerphoneOn(false);

            }
        }
    }

    public static void microphoneEnable(int id, int enable) {
        if (voips[id] == null) return;
        if (enable == 1) {
            voips[id].voipRecord.enable();
        } else {
            voips[id].voipRecord.disable();
        }
    }

    public static String readAdpcmAsync(int id, String callback) {
        if (voips[id] != null) {
            voips[id].voipRecord.readAdpcmAsync(callback);
        }
        return "";
    }


    public static String readAdpcm(int id, int len) {
        if (voips[id] != null) {
            return voips[id].voipRecord.readAdpcm();
        }
        return "";
    }

    public static void play(int id, byte[] buf) {

        if (voips[id] == null) return;
        voips[id].voipPlay.fillPlay(buf);
    }

    public HSVoip(int id) {
        this.id = id;
        AudioManager audioManager = (AudioManager) H5WebView.mainActive.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true); //设置为扬声器播放
        voipPlay = new VoipPlay(16000);
        voipRecord = new VoipRecord(16000);


    }
}
