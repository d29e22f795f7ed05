package www.vscomm.net.webview;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: the committed clips (made once with Debian's ffmpeg), split into frames. */
public class Clips {
    public static byte[] read(String name) throws IOException {
        try (InputStream in = Clips.class.getResourceAsStream("/clips/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The access units of red64x48.h264 (64x48, 6 frames of one colour), each led by its AUD. */
    public static List<byte[]> h264() throws IOException {
        byte[] d = read("red64x48.h264");
        List<byte[]> units = new ArrayList<>();
        int start = 0;
        for (int i = 4; i + 4 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1 && d[i + 4] == 9) {
                units.add(Arrays.copyOfRange(d, start, i));
                start = i;
            }
        }
        units.add(Arrays.copyOfRange(d, start, d.length));
        return units;
    }

    /** The ADTS frames of tone16k.aac (440 Hz, 16 kHz mono, 6 frames of 1024 samples). */
    public static List<byte[]> aac() throws IOException {
        byte[] d = read("tone16k.aac");
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i + 7 <= d.length; ) {
            int len = (d[i + 3] & 3) << 11 | (d[i + 4] & 0xff) << 3 | (d[i + 5] & 0xff) >> 5;
            frames.add(Arrays.copyOfRange(d, i, i + len));
            i += len;
        }
        return frames;
    }
}
