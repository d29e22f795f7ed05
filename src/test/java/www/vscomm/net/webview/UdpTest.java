/*
 * Plays a camera on a loopback UDP socket against HSUDP, driven by the page's udpCall JSON
 * commands. Each packet is a 4-byte little-endian numeric cid and a 2-byte command, then a body.
 * connect learns the app's address from its first packet, answers with a camera UUID and derives
 * the MD5 session key. After that, bodies are AES-encrypted both ways. The tests check page
 * callbacks and the errno each call answers, including after a failed link and after destroy.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's UDP link against a camera stand-in on 127.0.0.1 that speaks the protocol HSUDP implies. */
@RunWith(RobolectricTestRunner.class)
public class UdpTest {
    private static final String CID = "HSCAMABCDE00001Z";
    /**
     * The last six characters in base 36: 1*36 + 35 = 71.
     */
    private static final int NCID = Integer.parseInt("00001Z", 36);

    private Page page;
    private DatagramSocket camera;
    private SocketAddress app;
    /**
     * The 16-byte MD5 session key; it is set by connect and is null before it.
     */
    private byte[] key;

    @Before
    public void open() throws Exception {
        page = Page.open();
        camera = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // A 3-second timeout makes a missing packet fail receive instead of blocking it.
        camera.setSoTimeout(3000);
    }

    @After
    public void close() {
        // Runs after every test, including those with no link, so its answer is not checked.
        page.api.udpCall("{\"cid\":\"" + CID + "\",\"call\":\"destroy\"}");
        camera.close();
    }

    private JSONObject call(String call, String more) throws Exception {
        return new JSONObject(page.api.udpCall("{\"cid\":\"" + CID + "\",\"call\":\"" + call + "\"" + more + "}"));
    }

    /**
     * app is known only after receive has seen a packet from the app, so send must follow a
     * receive.
     */
    private void send(int ncid, int cmd, byte[] body) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(6 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(ncid).putShort((short) cmd).put(body);
        camera.send(new DatagramPacket(b.array(), b.capacity(), app));
    }

    /** The next packet to the camera: its cid and cmd checked, its body returned. */
    private byte[] receive(int cmd) throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        camera.receive(p);
        app = p.getSocketAddress();
        ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength()).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(NCID, b.getInt());
        assertEquals(cmd, b.getShort());
        return Arrays.copyOfRange(p.getData(), 6, p.getLength());
    }

    private byte[] aes(int mode, byte[] data) throws Exception {
        // ECB with PKCS5 padding needs no IV and pads bodies to a multiple of 16 bytes.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"));
        return c.doFinal(data);
    }

    private JSONObject payload(String js) {
        try {
            return new JSONObject(Page.args(js));
        } catch (Exception e) {
            throw new AssertionError(js, e);
        }
    }

    /** create + connect, the camera's plain UUID answer, and the session key both sides derive. */
    private void connect() throws Exception {
        int port = camera.getLocalPort();
        // The password holds a non-ASCII character, so both sides must encode it to the same bytes
        // for the keys to match.
        assertEquals(0, call("create", ",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"pwd\":\"pw\u00e9\"").getInt("errno"));
        assertEquals(0, call("connect", "").getInt("errno"));
        // The app's first packet is plain JSON carrying its own UUID.
        JSONObject hello = new JSONObject(new String(receive(0x7838)));
        assertEquals("KeepAlive", hello.getString("REQ"));
        // The camera's answer goes unencrypted, with 0x4000 set in the command.
        send(NCID, 0x3839 | 0x4000, "{\"UUID\":\"CAMUUID1\"}".getBytes());
        // The key is the MD5 of cid, password, app UUID and camera UUID, in that order.
        key = MessageDigest.getInstance("MD5").digest((CID + "pw\u00e9" + hello.getString("UUID") + "CAMUUID1").getBytes());
        JSONObject connected = payload(page.await("javascript:HSUDP.onConnected("));
        assertEquals(CID, connected.getString("cid"));
        assertEquals(hello.getString("UUID"), connected.getString("uid"));
    }

    @Test
    public void pageTalksToTheCameraOverTheSessionKey() throws Exception {
        connect();
        assertEquals(0, call("sendJson", ",\"js\":{\"CMD\":\"GetInfo\"}").getInt("errno"));
        // sendJson bodies arrive encrypted under the session key.
        assertEquals("GetInfo", new JSONObject(new String(aes(Cipher.DECRYPT_MODE, receive(0x3838)))).getString("CMD"));

        // An encrypted camera message reaches the page with the cid added.
        send(NCID, 0x3839, aes(Cipher.ENCRYPT_MODE, "{\"RES\":\"Info\"}".getBytes()));
        JSONObject message = payload(page.await("javascript:HSUDP.onMessage("));
        assertEquals("Info", message.getString("RES"));
        assertEquals(CID, message.getString("cid"));

        // Each keepAlive carries an SN counting up from 0.
        for (int sn = 0; sn < 2; sn++) {
            assertEquals(0, call("keepAlive", "").getInt("errno"));
            JSONObject alive = new JSONObject(new String(aes(Cipher.DECRYPT_MODE, receive(0x3838))));
            assertEquals("KeepAlive", alive.getString("REQ"));
            assertEquals(sn, alive.getInt("SN"));
        }

        // This command with a one-byte body makes the page call onOffline.
        send(NCID, 0x3938, new byte[]{1});
        assertEquals(CID, payload(page.await("javascript:HSUDP.onOffline(")).getString("cid"));
    }

    @Test
    public void callsAnswerErrnoAndForeignPacketsAreIgnored() throws Exception {
        // A cid with no link answers -10000; a create without port and password answers -2.
        assertEquals(-10000, call("keepAlive", "").getInt("errno"));
        assertEquals(-2, call("create", ",\"ip\":\"127.0.0.1\"").getInt("errno"));
        // a camera that is gone: nothing is sent before its key, and the port's error ends the link
        DatagramSocket gone = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = gone.getLocalPort();
        gone.close();
        assertEquals(0, call("create", ",\"ip\":\"127.0.0.1\",\"port\":" + port + ",\"pwd\":\"pw\"").getInt("errno"));
        // keepAlive and sendJson answer -1 while no key exists.
        assertEquals(-1, call("keepAlive", "").getInt("errno"));
        assertEquals(-1, call("sendJson", ",\"js\":{}").getInt("errno"));
        call("connect", "");
        // Polls up to 100 x 20 ms until the failed link is gone.
        for (int i = 0; i < 100 && call("checkValued", "").getInt("errno") == 0; i++) Thread.sleep(20);
        assertEquals(-10000, call("checkValued", "").getInt("errno"));
        connect();
        // A second create for a linked cid answers 5 and leaves the link working, as the later
        // checkValued shows.
        assertEquals(5, call("create", ",\"ip\":\"127.0.0.1\",\"port\":1,\"pwd\":\"pw\"").getInt("errno"));
        assertEquals(-10001, call("nope", "").getInt("errno"));
        assertEquals(0, call("checkValued", "").getInt("errno"));

        // A packet for cid 72 and the offline command with an empty body must both be ignored,
        // leaving onConnected as the last page call.
        send(NCID + 1, 0x3938, new byte[]{1});
        send(NCID, 0x3938, new byte[0]);
        Thread.sleep(300);
        assertTrue(page.lastJs().startsWith("javascript:HSUDP.onConnected("));

        // The link is taken from HSUDP's static instances map before destroy, so its own
        // checkValued can be called afterwards.
        @SuppressWarnings("unchecked")
        Object link = ((HashMap<String, Object>) Page.get(HSUDP.class, null, "instances")).get(CID);
        assertEquals(0, call("destroy", "").getInt("errno"));
        assertEquals(-1, new JSONObject(((HSUDP) link).checkValued(null)).getInt("errno"));
        assertEquals(-10000, call("checkValued", "").getInt("errno"));
    }
}
