package www.glinkwin.com.glink.decoder;

/**
 * The software decoder that SYWMediaCodec is handed; SYWMediaCodec only keeps the reference.
 */
public class FFmpeg
{
}
