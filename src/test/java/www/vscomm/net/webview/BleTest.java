/*
 * Tests the BLECFG class as reached through HSOSApi.jscall, with Robolectric's Bluetooth shadows
 * acting as the radio and the camera. Each test starts from a cleared BLE singleton and a newly
 * opened page, and ends by sending destroy. page.lastJs gives the last script run on the page.
 * Calling HSOSApi.notify with a marker before an action proves that the action sent nothing when
 * the marker is still last. The main test follows one camera through scan, connect, GATT setup, a
 * send, three notifications and a disconnect.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import www.vscomm.net.ble.BLE;

/** BLE set-up of a camera from the page's jscall; Robolectric's Bluetooth shadows are the radio and the camera. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private Page page;
    private ShadowBluetoothAdapter radio;

    @Before
    public void open() {
        // Clears the BLE singleton so that no device list or connection carries over from an
        // earlier test.
        Page.setStatic(BLE.class, "singleton", null);
        page = Page.open();
        radio = shadowOf(((BluetoothManager) page.activity.getSystemService(BluetoothManager.class)).getAdapter());
    }

    @After
    public void close() {
        // destroy is sent even by tests that never called create.
        jscall("destroy", "{}");
        Page.idle();
    }

    /**
     * Wraps func and param in the request shape jscall reads, with clas fixed to BLECFG; param
     * must already be JSON text.
     */
    private String jscall(String func, String param) {
        return page.api.jscall("{\"clas\":\"BLECFG\",\"func\":\"" + func + "\",\"param\":" + param + "}");
    }

    /**
     * Builds the exact script expected for an event: the func/param object serialised, then quoted
     * again as the JavaScript string argument of HSOSApi.message.
     */
    private static String message(String func, Object param) throws Exception {
        return "javascript:HSOSApi.message(" + JSONObject.quote(new JSONObject().put("func", func).put("param", param).toString()) + ")";
    }

    private void awaitScanning(boolean scanning) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 s, until a scan callback is present or
        // absent as asked, since starting or stopping a scan may not be immediate.
        for (int i = 0; i < 300 && radio.getLeScanCallbacks().isEmpty() == scanning; i++) {
            Page.idle();
            Thread.sleep(10);
        }
        assertEquals(scanning, !radio.getLeScanCallbacks().isEmpty());
    }

    private BluetoothDevice advertise(String name) {
        // Any name except Other uses the camera's address, so advertising a camera name always
        // reports the same device.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(name.equals("Other") ? "00:11:22:33:44:66" : ADDRESS);
        shadowOf(device).setName(name);
        // Delivers one scan result with RSSI -40 and a blank 62-byte scan record.
        radio.getSingleLeScanCallback().onLeScan(device, -40, new byte[62]);
        Page.idle();
        return device;
    }

    @Test
    public void createTellsThePageWhenLocationIsMissing() throws Exception {
        // Without location permission, create answers an empty string and asks the page for
        // LOCATION.
        assertEquals("", jscall("create", "{}"));
        assertEquals(message("BLECFG.permission", new org.json.JSONArray().put("LOCATION")), page.lastJs());
        jscall("destroy", "{}");
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, create sends no message, so the marker stays last.
        HSOSApi.notify("mark");
        jscall("create", "{}");
        assertEquals("javascript:HSOSApi.message(\"mark\")", page.lastJs());
    }

    @Test
    public void callsBeforeCreateDoNothing() throws Exception {
        // Before create, connect reports errno -1024, while scanEnable and send answer an empty
        // string.
        assertEquals(-1024, new JSONObject(jscall("connect", "{\"name\":\"HSCam1\"}")).getInt("errno"));
        assertEquals("", jscall("scanEnable", "{}"));
        assertEquals("", jscall("send", "{\"value\":\"x\"}"));
    }

    @Test
    public void scanConnectSendReceiveAndDisconnect() throws Exception {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        jscall("create", "{}");
        jscall("scanEnable", "{}");
        awaitScanning(true);
        BluetoothDevice camera = advertise("HSCam0001");
        // The scan result lists devices by name.
        String found = message("BLECFG.scanResult", new org.json.JSONArray().put(new JSONObject().put("name", "HSCam0001")));
        assertEquals(found, page.lastJs());
        HSOSApi.notify("mark");
        // A device named Other is not passed to the page.
        advertise("Other");
        assertEquals("javascript:HSOSApi.message(\"mark\")", page.lastJs());
        // while scanning, the camera's countdown runs down once a second
        BLE.BluetoothDeviceArray entry = BLE.getInstance(page.activity).mLeDevices.get(0);
        // Waits up to about 3 s for the countdown to leave 9; it must then be exactly 8.
        for (int i = 0; i < 300 && entry.activeTicks == 9; i++) Thread.sleep(10);
        assertEquals(8, entry.activeTicks);
        jscall("scanDisable", "{}");
        awaitScanning(false);

        // connect by name answers errno 0 at once; the link itself comes later through the GATT
        // callbacks.
        assertEquals(0, new JSONObject(jscall("connect", "{\"name\":\"HSCam0001\"}")).getInt("errno"));
        Page.idle();
        BluetoothGatt gatt = shadowOf(camera).getBluetoothGatts().get(0);
        // Builds the camera's GATT layout: service 6612 holding notify characteristic 9076, with
        // its 2902 client configuration descriptor, and write-without-response characteristic
        // 9075.
        BluetoothGattService service = new BluetoothGattService(uuid("6612"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("9076"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("9075"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Wraps the app's callback so that every characteristic write is recorded in written
        // before it is passed on; connection and discovery events are forwarded unchanged.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.write(c.getValue(), 0, c.getValue().length);
                app.onCharacteristicWrite(g, c, status);
            }
        });

        // After the connect event and 100 ms of main-looper time, the page must get connect 1, and
        // the 2902 descriptor must hold the enable-notification value.
        shadowOf(camera).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(message("BLECFG.connectResult", new JSONObject().put("connect", 1)), page.lastJs());
        assertTrue(java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptors().get(0).getValue()));

        String value = "{\"ssid\":\"Caf\u00e9-\u5ba2\u5385\",\"pwd\":\"x1\"}";
        jscall("send", new JSONObject().put("value", value).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // The value is 34 UTF-8 bytes, where é takes two and each of the two CJK characters takes
        // three; with the newline that is 35, followed by zeros up to 40.
        byte[] expected = java.util.Arrays.copyOf((value + "\n").getBytes(StandardCharsets.UTF_8), 40);
        assertArrayEquals(expected, written.toByteArray());

        // Notifications carry Base64 text ended by CR LF, and the decoded JSON reaches the page as
        // recv.
        notify.setValue((Base64.getEncoder().encodeToString("{\"ok\":1}".getBytes()) + "\r\n").getBytes());
        app.onCharacteristicChanged(gatt, notify);
        assertEquals(message("BLECFG.recv", new JSONObject().put("ok", 1)), page.lastJs());
        HSOSApi.notify("mark");
        // Base64 that decodes to something other than JSON produces no message.
        notify.setValue((Base64.getEncoder().encodeToString("not json".getBytes()) + "\r\n").getBytes());
        app.onCharacteristicChanged(gatt, notify);
        assertEquals("javascript:HSOSApi.message(\"mark\")", page.lastJs());
        // A segment before the CR that is not Base64 is dropped, and the line after it still
        // decodes.
        notify.setValue(("not*base64\r" + Base64.getEncoder().encodeToString("{\"ok\":2}".getBytes()) + "\r\n").getBytes());
        app.onCharacteristicChanged(gatt, notify);
        assertEquals(message("BLECFG.recv", new JSONObject().put("ok", 2)), page.lastJs());

        // A disconnect is reported as connect 0.
        shadowOf(camera).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(message("BLECFG.connectResult", new JSONObject().put("connect", 0)), page.lastJs());
    }

    /**
     * Expands a 16-bit Bluetooth id into the standard Bluetooth base UUID.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }
}
