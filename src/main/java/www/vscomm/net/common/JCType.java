/*
 * Packs and unpacks 32- and 16-bit integers in byte arrays at a given offset, lowest byte first,
 * so each write is undone by the matching read.
 */
package www.vscomm.net.common;

/**
 * Reads and writes the camera protocol's integers at an offset, little-endian both ways.
 */
public class JCType {
    public static void int2byte(int v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    public static void short2byte(short v, byte[] b, int off) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /**
     * Masking each byte with 0xff stops sign extension: bytes 01 02 00 80 read back as 0x80000201,
     * a negative int.
     */
    public static int byte2int(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    public static short byte2short(byte[] b, int off) {
        return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
    }
}
