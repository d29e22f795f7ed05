/*
 * Bridges a web page's JavaScript API to a Bluetooth LE link that configures devices whose names
 * start with "HSCam". The static methods create, destroy, scanEnable, scanDisable, connect and
 * send are the entry points the page calls, and all of them act on one shared singleton. create
 * must run first: until it does, the other methods return early, and connect reports errno -1024.
 * BLE events arrive as Messages on the instance handler, where names are filtered into bleDevMap
 * and reported back to the page through HSOSApi.notify under "BLECFG.*" names. Incoming bytes go
 * through the static bleRecv, which assembles Base64 frames into JSON notifications.
 */
package www.vscomm.net.ble;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.HSOSApi;
import www.vscomm.net.webview.JavaScriptMethod;

//
//  设备配网类
//
public class BLECFG
{
    static String TAG = "BLETAG";

    /**
     * The shared BLE instance fetched in the constructor; every scan, connect and send made by
     * this object goes through it.
     */
    private BLE ble;
    public class BLEDevice
    {
        String blename;
        public BLEDevice(String name)
        {
            blename = name;
        }
    }
    /**
     * Keyed by advertised name, so two devices with the same name show up once. Only names that
     * pass blenameFilter are stored.
     */
    public HashMap<String,BLEDevice> bleDevMap =new HashMap<String,BLEDevice>();

    /**
     * A Handler built with no Looper binds to the thread that constructs BLECFG, so messageProcess
     * and the Runnables that send posts all run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            messageProcess(msg);
            super.handleMessage(msg);
        }
    };

    /**
     * Scanning is stopped and any link dropped before this handler is attached. The queued BLE_MSG_RELOAD
     * then rebuilds the list from devices the BLE instance already holds.
     */
    public BLECFG(Context context)
    {
        ble = BLE.getInstance(context);
        ble.scanEnable(false);
        ble.disconnect();
        ble.setHandler(handler);

        handler.sendEmptyMessage(BLE.BLE_MSG_RELOAD);
    }

    public void scanEnable(boolean enable)
    {
        // Starting a scan clears both this map and the BLE scan cache, so every matching device is
        // reported again. Stopping a scan keeps the current list.
        if (enable)
        {
            bleDevMap.clear();
            ble.clearScan();
        }
        ble.scanEnable(enable);
    }

    public boolean connect(String name)
    {
        // Scanning is stopped before the connect attempt. The return value is only ble.connect's
        // answer; the later link state reaches the page through the handler messages.
        ble.scanEnable(false);
        boolean ret = ble.connect(name);
        if(ret == true) return true;
        return false;
    }

    public boolean send(String str)
    {
        // The text is sent in 20-byte packets about 2 ms later, and true is returned before
        // anything goes out. For example, 45 bytes go out as 20, 20 and 5 bytes; the last packet
        // is still a 20-byte array, with 15 trailing zero bytes. An empty string sends nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                byte []data = str.getBytes();
                int n = data.length;
                int  d=0,step=20;
                while(n>0)
                {
                    byte []sdata   = new byte[20];
                    step = 0;
                    if(n>=20)
                    {
                        System.arraycopy(data,d,sdata,0,20);
                        step = 20;
                    }
                    else
                    {
                        System.arraycopy(data,d,sdata,0,n);
                        step = n;
                    }
                    n -=step;
                    d +=step;

                    ble.sendData(sdata);
                }
            }
        },2);
        return true;
    }

    public void destroy()
    {
        // The link is dropped, then scanning stops, then the handler is detached, so messages
        // raised by those two calls or later no longer reach this instance.
        ble.disconnect();
        ble.scanEnable(false);
        ble.setHandler(null);
    }

    boolean blenameFilter(String blename)
    {
        Log.e("BLECFG",blename);
        // Only a match at index 0 passes: "HSCam01" is kept, "MyHSCam" is not.
        if(blename.indexOf("HSCam")==0) return true;
        return false;
    }

    private void notifyBleName()
    {
        try {
            String key;
            // Each call reports the full list as [{"name":"HSCam01"},...], not just the new names.
            // Nothing is sent when the map is empty, so a cleared list is never announced.
            JSONArray jarry = new JSONArray();
            for (Iterator<String> iter = bleDevMap.keySet().iterator(); iter.hasNext(); )
            {
                key = iter.next();
                JSONObject json = new JSONObject();
                json.put("name",key);
                jarry.put(json);
            }
            if(jarry.length()>0)
                HSOSApi.notify("BLECFG.scanResult", jarry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void messageProcess(Message msg)
    {
        int i;
        Bundle b= msg.getData();
        String blename;
        switch (msg.what)
        {
            case BLE.BLE_MSG_FIND_DEVICE:
                // The name arrives as raw bytes under "BLE_NAME" and is decoded with the default
                // charset. A filtered or already-known name triggers no notify.
                blename = new String(b.getByteArray("BLE_NAME"));
                if(blenameFilter(blename)==true && bleDevMap.get(blename)==null)
                {
                    bleDevMap.put(blename,new BLEDevice(blename));
                    notifyBleName();
                }
                break;

            // Connect result 1. Result 0 is sent by the BLE_MSG_DISCONNECT case.
            case BLE.BLE_MSG_FIND_CTRLPOINT:
                Log.e("BLETAG","BLE_MSG_FIND_CTRLPOINT");

                try {
                    JSONObject json = new JSONObject();
                    json.put("connect",1);
                    HSOSApi.notify("BLECFG.connectResult", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case BLE.BLE_MSG_DEVICE_UPDATE:
                // Resends the current list unchanged.
                notifyBleName();
                break;
            case BLE.BLE_MSG_DISCONNECT:
                //蓝牙连接上了，这时通道还没连接上
                try {
                    JSONObject json = new JSONObject();
                    json.put("connect",0);
                    HSOSApi.notify("BLECFG.connectResult", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case BLE.BLE_MSG_RELOAD:
                //清除列表
                bleDevMap.clear();
                // Rebuilds the list from the devices the BLE instance has cached, collapsing
                // duplicate names, then notifies once after the loop.
                for(i = 0; i< ble.mLeDevices.size(); i++) {
                    blename = ble.mLeDevices.get(i).device.getName();
                    if(blenameFilter(blename)==true && bleDevMap.get(blename)==null)
                        bleDevMap.put(blename,new BLEDevice(blename));
                }
                notifyBleName();
                break;

            default:
                break;
        }
    }

    //
    //  static 类，全局都可以访问
    //
    public static String connect(JSONObject json, Context context)
    {
        // The errno values are -1024 before create, 0 when ble.connect accepts, 1 when it refuses,
        // and -1 when json has no "name" string.
        if(singleton == null)
            return  "{\"errno\":-1024}";
        try {
            String name = json.getString("name");
            singleton.scanEnable(false);
            boolean ret = singleton.connect(name);
            if(ret == true)
                return  "{\"errno\":0}";
            return "{\"errno\":1}";
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  "{\"errno\":-1}";
    }

    /**
     * Set by create and cleared by destroy. Every static entry point checks it for null.
     */
    private static BLECFG singleton;

    public static final byte ACK_FLAG	    = (byte)0x80;
    public static final byte DOOR_CMD_READ =  2;
    static final byte SYNC_FLAG = (byte)0x80;
    static final byte MD5_FLAG  =  1;
    static short secureIndex;
    static byte gdoor_index;
    static byte gdoor_sync_index;
    private static byte blePwd16[]  = new byte[16];
    private static byte bleRandKey[]= new byte[16];

    public static String create(JSONObject json,Context context)
    {
        // Above API 28 the fine location permission is checked; on API 23 to 28 the coarse one is.
        // When it is missing, a request with code 111 is made and the page is told, with
        // ["LOCATION"] or {"location":"false"} as the payload. The singleton is created either
        // way, since the request answers asynchronously.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Build.VERSION.SDK_INT > 28) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(H5WebView.mainActive, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                    ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.mainActive, Manifest.permission.READ_CONTACTS);
                    JSONArray s = new JSONArray();
                    s.put("LOCATION");
                    HSOSApi.notify("BLECFG.permission", s);
                }

            } else {

                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(H5WebView.mainActive, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 111);
                    ActivityCompat.shouldShowRequestPermissionRationale(H5WebView.mainActive, Manifest.permission.READ_CONTACTS);
                    JSONObject s = new JSONObject();
                    try {
                        s.put("location", "false");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    HSOSApi.notify("BLECFG.permission", s);
                }
            }

        }

        if(singleton==null)
            singleton=new BLECFG(context);
        return "";
    }
    public static String destroy(JSONObject json,Context context)
    {
        if(singleton !=null)
        {
            singleton.destroy();
            singleton = null;
        }
        return "";
    }
    public static String scanEnable(JSONObject json,Context context)
    {
        if(singleton !=null)
        {
            // The page-facing scanEnable always passes true, so each scan the page starts also
            // clears the list.
            singleton.scanEnable(true);
        }
        return "";
    }
    public static String scanDisable(JSONObject json,Context context)
    {
        if(singleton !=null)
            singleton.scanEnable(false);
        return "";
    }
    public static String send(final JSONObject json, Context context)
    {
        if(singleton == null)
            return "";
        // "\n" is appended before chunking, so value "abc" becomes 4 bytes sent in one 20-byte
        // packet with 16 trailing zeros. A missing "value" is logged and nothing is sent. The
        // method returns "" at once in every case.
        singleton.handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    String str=json.getString("value")+"\n";
                    byte []data = str.getBytes();
                    int n = data.length;
                    int  d=0,step=20;
                    while(n>0)
                    {
                        byte []sdata   = new byte[20];
                        step = 0;
                        if(n>=20)
                        {
                            System.arraycopy(data,d,sdata,0,20);
                            step = 20;
                        }
                        else
                        {
                            System.arraycopy(data,d,sdata,0,n);
                            step = n;
                        }
                        n -=step;
                        d +=step;

                        singleton.ble.sendData(sdata);
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },2);
        return "";
    }


    public static BLECFG getObj()
    {
        return singleton;
    }

    //
    //  设备接口
    //
    public static void BLEConfig_onEvent(JSONObject json, int errno)
    {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("Param", json);
            jobj.put("Func", "BLEConfig_onEvent");
            jobj.put("Errno", errno);
            jobj.put("notify", 1);
            JavaScriptMethod.onNotify(jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

// BLE接收设备 原始数据，最大2048，以\n\r作为数据的结束标志
    static byte bleBufferArray[] = new byte[4096];
    /**
     * It is -1 until the first call. That call's gap from a prev_recv_ms of 0 exceeds 3000 ms, so
     * the count is reset to 0 before any byte is stored.
     */
    static int recvlens = -1;

    static long prev_recv_ms;
    public static int bleRecv(byte []data, int len,Handler handler)
    {
        // 超过3秒未收到数据时丢弃之前的缓存
        {
            // A gap of more than 3000 ms since the last call discards any partial frame. A packet
            // 3500 ms after the previous one starts fresh; one 2000 ms later continues the frame.
            long recv_ms = System.currentTimeMillis();
            long x = recv_ms-prev_recv_ms;
            prev_recv_ms = recv_ms;
            if( x > 3000)
                recvlens = 0;
        }
        Log.e(TAG,"bleRecv="+len);

        // Bytes 0x00 to 0x0d end the current frame, and so does any byte from 0x80 up, because
        // Java bytes are signed. The terminator itself is never stored.
        for(int i=0;i<len;i++)
        {
            // 控制字符作为一帧数据的结束
            if(data[i]<=0x0d)
            {
                // Frames of 3 bytes or fewer are dropped. The empty frame between "\r" and "\n" is
                // ignored this way.
                if(recvlens>3)
                {
                    // The decode below passes an explicit length, so this zero byte is not part of
                    // the decoded input.
                    bleBufferArray[recvlens]=0;
                    // The frame is Base64 text. If it is not Base64, or the decoded text is not a
                    // JSON object, it is logged and dropped.
                    try
                    {
                        String decodeStr = new String( Base64.decode(bleBufferArray, 0, recvlens, Base64.DEFAULT));
                        Log.e(TAG,decodeStr);
                        /*notify (json)*/
                        JSONObject jobj=new JSONObject(decodeStr);
                        HSOSApi.notify("BLECFG.recv", jobj);
                    }
                    catch (JSONException | IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                }
                // The count is reset after every terminator, whether or not the frame was kept.
                recvlens=0;
                continue;
            }
            bleBufferArray[recvlens++] = data[i];
        }
        // This check runs once per call, after every byte is handled: a partial frame longer than
        // 2048 bytes is discarded.
        if(recvlens>2048)
            recvlens=0;

        // The result is always 0.
        return 0;
    }

}
