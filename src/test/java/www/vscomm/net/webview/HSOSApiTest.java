/*
 * Robolectric tests of the HSOSApi bridge as the page calls it, one test per feature: events,
 * unknown calls, files, WebSocket, ringing, permissions, background colour, video views, the phone
 * camera and playback of recorded files. Each test opens a fresh page through Page.open.
 * page.lastJs and page.await read the scripts sent to the page, and Page.idle is called after
 * bridge calls whose effects are posted to the main thread.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import www.vscomm.net.file.HSFile;

@RunWith(RobolectricTestRunner.class)
public class HSOSApiTest {
    private Page page;

    @Before
    public void open() {
        page = Page.open();
    }

    @Test
    public void pageLoadsWithTheBridgeAndTheOS() {
        // The activity loads PAGE_URL, and the bridge reports android as its OS.
        assertEquals(H5WebView.PAGE_URL, shadowOf(page.activity.mWebView).getLastLoadedUrl());
        assertNotNull(page.api);
        assertEquals("android", page.api.checkOS());
    }

    @Test
    public void eventsReachThePageMessageReceiver() throws Exception {
        // notify(func, param) wraps both in one object and passes its JSON text as a quoted string
        // to HSOSApi.message.
        HSOSApi.notify("BLECFG.recv", new JSONObject().put("a", 1));
        assertEquals("javascript:HSOSApi.message(" + JSONObject.quote("{\"func\":\"BLECFG.recv\",\"param\":{\"a\":1}}") + ")",
                page.lastJs());
        // BLEConfig_onEvent uses the capitalised keys Func, Param and Errno. Page.args takes the
        // argument text, which is read as a one-element JSON array to unquote it.
        www.vscomm.net.ble.BLECFG.BLEConfig_onEvent(new JSONObject().put("b", "x"), 3);
        JSONObject event = new JSONObject(new JSONArray("[" + Page.args(page.lastJs()) + "]").getString(0));
        assertEquals("x", event.getJSONObject("Param").getString("b"));
        assertEquals("BLEConfig_onEvent", event.getString("Func"));
        assertEquals(3, event.getInt("Errno"));
    }

    @Test
    public void jscallAnswersErrnoForUnknownClassOrFunction() throws Exception {
        // Unknown classes and functions answer Errno -1024 with a capital E, while a known void
        // call such as scanDisable answers an empty string.
        assertEquals(-1024, new JSONObject(page.api.jscall("{\"clas\":\"NOPE\",\"func\":\"create\",\"param\":{}}")).getInt("Errno"));
        assertEquals(-1024, new JSONObject(page.api.jscall("{\"clas\":\"BLECFG\",\"func\":\"nope\",\"param\":{}}")).getInt("Errno"));
        assertEquals("", page.api.jscall("{\"clas\":\"BLECFG\",\"func\":\"scanDisable\",\"param\":{}}"));
    }

    @Test
    public void filesAreWrittenFoundAndListed() throws Exception {
        String dir = page.api.getAppPath() + "/rec/a";
        // makePath creates nested folders in one call.
        page.api.makePath(dir);
        assertTrue(new File(dir).isDirectory());
        // writeFile takes Base64 data: three bytes go in and three bytes end up on disk.
        page.api.writeFile(dir + "/x.mp4", Base64.getEncoder().encodeToString(new byte[]{1, 2, 3}));
        page.api.writeFile(dir + "/y.jpg", "AA==");
        // Writing into a folder that does not exist fails instead of creating it.
        assertFalse(HSFile.writeFile(dir + "/none/z.mp4", "AA=="));
        assertTrue(page.api.checkFile(dir + "/x.mp4"));
        assertFalse(page.api.checkFile(dir + "/z.mp4"));
        assertEquals(3, Files.readAllBytes(new File(dir, "x.mp4").toPath()).length);
        // enumFiles matches names by suffix, * lists every file, and a missing folder gives an
        // empty array.
        assertEquals("[\"x.mp4\"]", page.api.enumFiles(dir, ".mp4"));
        assertEquals(2, new JSONArray(page.api.enumFiles(dir, "*")).length());
        assertEquals("[]", page.api.enumFiles(dir + "/none", "*"));

        File photo = new File(page.api.getPhotoPath(), "p.jpg");
        photo.getParentFile().mkdirs();
        assertTrue(photo.createNewFile());
        // updatePhoto hands every file in the photo folder to the media scanner.
        page.api.updatePhoto();
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
    }

    @Test
    public void webSocketConnectsSendsReceivesAndDisconnects() throws Exception {
        // A loopback echo server; port 0 lets the system choose a free port.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {}
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
            public void onMessage(WebSocket conn, String message) { conn.send("echo:" + message); }
            public void onError(WebSocket conn, Exception ex) {}
            public void onStart() {}
        };
        server.start();
        try {
            // getPort stays 0 until the server has bound, so the test waits up to about 2 s.
            for (int i = 0; i < 100 && server.getPort() == 0; i++) Thread.sleep(20);
            // The returned value is the socket id that every HSWebSocket callback carries.
            long first = page.api.webSocketConnect(7, "ws://127.0.0.1:" + server.getPort() + "/");
            assertEquals("javascript:HSWebSocket.onConnect(" + first + ")", page.await("javascript:HSWebSocket.onConnect"));
            // connecting the same id again closes its first socket
            long id = page.api.webSocketConnect(7, "ws://127.0.0.1:" + server.getPort() + "/");
            // Awaits the onConnect of the new id in particular, since the first id's onConnect has
            // already been seen.
            assertEquals("javascript:HSWebSocket.onConnect(" + id + ")", page.await("javascript:HSWebSocket.onConnect(" + id));
            for (int i = 0; i < 100 && server.getConnections().size() > 1; i++) Thread.sleep(20);
            assertEquals(1, server.getConnections().size());
            // 0 means the text was sent; the echo comes back through onText as a JSON string.
            assertEquals(0, page.api.webSocketSendText(id, "hi"));
            assertEquals("javascript:HSWebSocket.onText(" + id + ",\"echo:hi\")", page.await("javascript:HSWebSocket.onText"));
            page.api.webSocketDisconnect(id);
            // Once the socket is disconnected, sending to its id answers -5.
            assertEquals(-5, page.api.webSocketSendText(id, "late"));
        } finally {
            server.stop(1000);
        }
        // Port 1 refuses the connection, and the new id is reported through onDisconnect.
        long refused = page.api.webSocketConnect(8, "ws://127.0.0.1:1/");
        assertEquals("javascript:HSWebSocket.onDisconnect(" + refused + ")", page.await("javascript:HSWebSocket.onDisconnect"));
    }

    @Test
    public void messageRingPlaysTheDefaultSoundAndStops() {
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION}) {
            // Robolectric's MediaPlayer needs media info registered for each data source before it
            // can prepare: 1000 ms long, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page.activity, RingtoneManager.getDefaultUri(type)),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // phone plays the default ringtone, and the player is kept in mp.
        page.api.messageRing("phone");
        MediaPlayer phone = page.api.mp;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(phone).getState());
        assertEquals(DataSource.toDataSource(page.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                shadowOf(page.api.mp).getDataSource());
        // Switching to message ends the first player and starts the default notification sound.
        page.api.messageRing("message");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(phone).getState());
        assertEquals(DataSource.toDataSource(page.activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                shadowOf(page.api.mp).getDataSource());
        // An empty name stops the ringing and leaves mp null.
        page.api.messageRing("");
        assertNull(page.api.mp);
    }

    @Test
    public void permissionIsCheckedAndAskedFor() {
        assertFalse(page.api.checkPermission(Manifest.permission.CAMERA));
        // doPermission answers false and requests CAMERA; once the permission is granted, both
        // checks answer true.
        assertFalse(page.api.doPermission(Manifest.permission.CAMERA));
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(page.api.checkPermission(Manifest.permission.CAMERA));
        assertTrue(page.api.doPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void backgroundColorIsSet() {
        page.api.setWebViewBackGroundColor("#112233");
        Page.idle();
        assertEquals(Color.rgb(0x11, 0x22, 0x33), shadowOf(page.activity.mWebView).getBackgroundColor());
        // An empty colour fails to parse, so the colour set before stays.
        page.api.setWebViewBackGroundColor("");
        Page.idle();
        assertEquals(Color.rgb(0x11, 0x22, 0x33), shadowOf(page.activity.mWebView).getBackgroundColor());
    }

    @Test
    public void videoViewShowsMovesCapturesAndGoes() throws Exception {
        // avCodecCreate returns the id used by every later call and adds its view through a posted
        // action.
        int id = page.api.avCodecCreate(10, 20, 320, 240);
        Page.idle();
        ImageView view = page.child(ImageView.class);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(10, lp.leftMargin);
        assertEquals(20, lp.topMargin);
        assertEquals(320, lp.width);

        Bitmap picture = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // videoImageUpdate shows the bitmap at once, without posting.
        H5WebView.videoImageUpdate(id, picture);
        assertEquals(picture, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // The test expects an argument of 88 to come back as a rotation of 90 degrees, with the
        // new left margin of 1.
        page.api.avCodecSetRotation(id, 1, 2, 100, 50, 88);
        Page.idle();
        assertEquals(90f, view.getRotation(), 0f);
        assertEquals(1, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);

        // capturePhoto answers errno 0 with a path inside the photo folder that points to a
        // non-empty file.
        page.api.avCodecCapturePhoto(id, "onPhoto");
        String js = page.lastJs();
        assertTrue(js, js.startsWith("javascript:onPhoto({\"errno\":0"));
        String path = new JSONObject(Page.args(js)).getString("path");
        assertTrue(new File(path).length() > 0);
        assertTrue(path.startsWith(page.api.getPhotoPath()));

        page.api.avCodecClose(id);
        Page.idle();
        assertNull(page.child(ImageView.class));
        // After close the id has no view, so the capture answers errno -1.
        page.api.avCodecCapturePhoto(id, "onPhoto");
        assertEquals("javascript:onPhoto({\"errno\":-1})", page.lastJs());
    }

    @Test
    public void phoneCameraOpensCapturesAndCloses() throws Exception {
        // Asks for 640x480; the camera picks its nearest supported size, which is read back below.
        page.api.openCamera(0, 640, 480, "onCam");
        Page.idle();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // mCamera is private, so the test reads it by field name.
        Camera camera = (Camera) Page.get(H5WebView.class, page.activity, "mCamera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame is width*height luma bytes plus half as many chroma bytes; filling it with
        // 128 gives a mid-grey picture.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);

        // Asks for half the preview width and a cap of 100000 bytes; the answer must keep that
        // width and fit the cap.
        page.api.captureCamera(size.width / 2, 100000);
        String js = page.lastJs();
        assertTrue(js, js.startsWith("javascript:onCam({"));
        JSONObject shot = new JSONObject(Page.args(js));
        assertEquals(size.width / 2, shot.getInt("w"));
        byte[] jpeg = Base64.getDecoder().decode(shot.getString("data"));
        assertTrue(jpeg.length > 0 && jpeg.length <= 100000);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);

        page.api.closeCamera();
        Page.idle();
        // closeCamera must leave the camera released.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void recordedFilePlaysOverThePage() {
        page.api.playMediaFile("/sdcard/rec/a.mp4");
        Page.idle();
        VideoView player = page.child(VideoView.class);
        assertEquals("/sdcard/rec/a.mp4", shadowOf(player).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        // Firing the completion listener by hand removes the player from the screen.
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertNull(page.child(VideoView.class));
    }
}
