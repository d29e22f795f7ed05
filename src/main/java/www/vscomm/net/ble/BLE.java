/*
 * Keeps one shared BLE controller that scans for peripherals whose names begin with "HSCam",
 * tracks which are still being seen, connects to one by name and writes bytes to its write
 * characteristic. Scan callbacks and GATT listeners post work to myHandle, whose messageProcess
 * updates the device lists, starts and stops scans and sets up discovered services. A background
 * thread counts down each listed device's activeTicks once a second to trigger rescans and removal
 * notices. UI events go to the handler given to setHandler as BLE_MSG_* messages, often with the
 * device name as bytes under "BLE_NAME". Notification bytes are handed to BLECFG.bleRecv, and
 * sendData needs a write characteristic that service discovery stores for the connected device
 * through setWritePoint.
 */
package www.vscomm.net.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Runnable run() does nothing; the real work runs on scanThread, on the tick thread started in
 * the constructor and on myHandle's thread.
 */
public class BLE implements Runnable{

    final String TAG = "BLETAG";
    /**
     * True while an LE scan started by __scanEnable is running. The tick thread counts down only
     * while it is set, and MSG_RESCAN restarts only when it is set.
     */
    private boolean scanenable = false;
    /**
     * A single worker thread, so start and stop requests run one at a time in the order they were
     * queued, away from the caller's thread.
     */
    private final ExecutorService scanThread = Executors.newSingleThreadExecutor();

    /**
     * Devices reported to the UI. Each entry holds the write characteristic found for it and the
     * seconds left before it counts as gone.
     */
    public ArrayList<BluetoothDeviceArray> mLeDevices;
    /**
     * GATT handles whose services were discovered but not yet set up. onServiceDiscover adds to it
     * and ON_MSG_DISCOVER_SERVICE drains it, both under a lock on this BLE object.
     */
    private ArrayList<BluetoothGatt> arrayListGatt;
    /**
     * Every distinct device seen in scans. The index of a newly appended device travels as arg1 of
     * MSG_SCAN_RESULT_NEW, and the handler looks the device up by that position.
     */
    private ArrayList<BluetoothDevice> arrayListDevice;
    private BluetoothLeClass mBLE;
    public BluetoothAdapter mBluetoothAdapter;
    public BluetoothManager mBluetoothManager;
    public BluetoothLeScanner bluetoothLeScanner;
    /**
     * Internal handler built in the constructor with the Looper of the thread that ran it; every
     * messageProcess call runs there.
     */
    public Handler myHandle;
    /**
     * Receiver of BLE_MSG_* events for the UI, set through setHandler; it may be null.
     */
    private Handler mMsgHandler;
    /**
     * Latest advertised status for each device name, filled in by onLeScan and compared on each
     * sighting to detect changes.
     */
    public Map<String,DeviceBDInfo> devBDInfo = new HashMap<String,DeviceBDInfo>();
    private static Context mCtx;
    private Handler mHandler;
    /**
     * MSG_* codes are handled by messageProcess on myHandle.
     */
    public static final int MSG_SCAN_ENABLE = 0;
    public static final int MSG_SCAN_DISABLE = 1;
    public static final int MSG_CONNECT = 2;
    public static final int MSG_DISCONNECT = 3;
    public static final int MSG_SCAN_RESULT = 4;
    public static final int MSG_SCAN_RESULT_NEW = 5;
    public static final int MSG_RESCAN = 6;

    /**
     * Seconds a device stays listed after it was last refreshed. The tick thread takes one off
     * each second: with 9, it sends MSG_RESCAN when 4 remain, 5 seconds in, and reports
     * BLE_MSG_DEVICE_DELETE when 0 is reached, 9 seconds in.
     */
    private static final int BLE_ACTIVES = 9;
    /**
     * BLE_MSG_* codes are sent to mMsgHandler, except BLE_MSG_CLEAR_SCAN, which myHandle handles
     * itself.
     */
    public static final int BLE_MSG_CLEAR_SCAN = 94;
    public static final int BLE_MSG_DEVICE_DELETE = 95;
    public static final int BLE_MSG_FIND_DEVICE = 96;
    public static final int BLE_MSG_FIND_CTRLPOINT = 97;
    public static final int BLE_MSG_CONNECTED = 102;
    public static final int BLE_MSG_DISCONNECT = 103;
    public static final int BLE_MSG_FIND_SERVICE = 104;
    public static final int BLE_MSG_SETPWDOK = 106;
    public static final int BLE_MSG_GETPWDOK = 107;
    public static final int BLE_MSG_SMARTDOOR_DATA = 108;
    public static final int BLE_MSG_PWDERR = 109;
    public static final int BLE_MSG_DEVICE_UPDATE = 101;
    public static final int BLE_MSG_RELOAD = 112;
    public static final int BLE_MSG_NEED_SETPWD = 0x88;
    /**
     * ON_MSG_* codes are internal and handled by messageProcess.
     */
    public static final int ON_MSG_CONNECT = 25;
    public static final int ON_MSG_DISCONNECT = 26;
    public static final int ON_MSG_DISCOVER_SERVICE = 27;
    public static final int ON_MSG_REMOVE = 28;
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    /**
     * Static flag that ends the tick thread's loop; each constructor call resets it to false.
     */
    public static boolean isExit;
    /**
     * One listed device, its write characteristic (null until service setup finds one) and its
     * countdown.
     */
    public class BluetoothDeviceArray {
        public BluetoothDevice device;
        public BluetoothGattCharacteristic characteristic;
        public int activeTicks;
    }
    /**
     * The entry chosen by connect. disconnect and the disconnect listener set it back to null, and
     * sendData refuses to write while it is null.
     */
    public BluetoothDeviceArray connectBluetoothDevice;
    public void setHandler(Handler mMsgHandler)
    {
        this.mMsgHandler = mMsgHandler;
    }
    /**
     * Status values read from one device's advertisement. The four status fields are compared on
     * each sighting; date and sync are only ever set to 0.
     */
    public class DeviceBDInfo
    {
        long date;
        byte sync;
        byte pwcap;
        byte ver;
        byte g4_sim_status;
        byte g4_step_status;
        byte connected4g;
    }
    private static BLE singleton;

    /**
     * The first call creates the singleton and later calls return the same object, only replacing
     * the static context. The lock is the passed context itself, so calls with different contexts
     * do not exclude one another.
     */
    public static BLE getInstance(Context ctx) {
        synchronized (ctx) {
            if (singleton == null) {
                singleton = new BLE(ctx);
            }
            mCtx = ctx;
            return singleton;
        }
    }

    boolean clearResult = false;
    /**
     * Posts BLE_MSG_CLEAR_SCAN so the three lists are emptied on the handler thread. Unlike
     * ON_MSG_REMOVE, this does not restart the scan.
     */
    public void clearScan()
    {
        myHandle.sendEmptyMessage(BLE_MSG_CLEAR_SCAN);
    }
    /**
     * Runs on myHandle's thread. Every change made here to mLeDevices and arrayListDevice happens
     * on that one thread, while the tick thread only reads mLeDevices and changes the countdowns.
     */
    private void messageProcess(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
            case MSG_SCAN_ENABLE:
                __scanEnable(true);
                break;
            case MSG_SCAN_DISABLE:
                __scanEnable(false);
                break;
            // Refreshes the countdown of the first listed device with this exact name. The UI
            // hears BLE_MSG_FIND_DEVICE only when that countdown had already reached 0, that is,
            // when a device reported as gone is seen again.
            case MSG_SCAN_RESULT:
                if (bundle != null) {
                    String name = bundle.getString("BLE_NAME");
                    if (name != null) {
                        for (int i = 0; i < mLeDevices.size(); i++) {
                            if (mLeDevices.get(i).device == null) continue;
                            if (mLeDevices.get(i).device.getName().equals(name)) {
                                if(mMsgHandler != null) if(mLeDevices.get(i).activeTicks < 1)
                                {
                                    // The array is sized by the name's character count and filled
                                    // from its default-charset bytes, so the copy is exact for
                                    // single-byte names such as ASCII ones.
                                    byte[] nameb = new byte[name.length()];
                                    System.arraycopy(name.getBytes(),0,nameb,0,nameb.length);
                                    Message msgtoui = Message.obtain();
                                    Bundle argdata = new Bundle();
                                    argdata.putByteArray("BLE_NAME",nameb);
                                    msgtoui.setData(argdata);
                                    msgtoui.what = BLE_MSG_FIND_DEVICE;
                                    mMsgHandler.sendMessage(msgtoui);
                                }
                                mLeDevices.get(i).activeTicks = BLE_ACTIVES;
                                break;
                            }
                        }
                        for (int i = 0; i < mLeDevices.size(); i++) {
                            if (mLeDevices.get(i).device.getName().substring(0, 16).equals(name.substring(0, 16))) {
                                break;
                            }
                        }
                    }
                }
                break;
            case MSG_CONNECT:
                break;
            case MSG_DISCONNECT:
                break;
            // Stop and start are queued in that order on the scan thread, which restarts a scan
            // that is already running. Nothing happens when no scan is running.
            case MSG_RESCAN:
                if(scanenable)
                {
                    __scanEnable(false);
                    __scanEnable(true);
                }
                break;
            case ON_MSG_DISCONNECT:
                Log.e("TAG","ON_MSG_DISCONNECT ");
                break;
            // Drains the queue of discovered GATT handles, sleeping 200 ms before each one; this
            // blocks myHandle's thread meanwhile. Each handle is set up with the service list of
            // mBLE's current connection, and the handle supplies the device and the descriptor
            // writes. With no UI handler the entries are dropped without setup.
            // BLE_MSG_FIND_SERVICE follows once the queue is empty.
            case ON_MSG_DISCOVER_SERVICE:
                Log.e("TAG","ON_MSG_DISCOVER_SERVICE ");
                while(arrayListGatt.size()>0)
                {
                    try {
                        Thread.sleep(200);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(mMsgHandler != null)
                    {
                        // Same lock that onServiceDiscover takes when adding, so the size check,
                        // setup and removal see a consistent list.
                        synchronized(this)
                        {
                            if(arrayListGatt.size() > 0)
                            {
                                displayGattServices(mBLE.getSupportedGattServices(), arrayListGatt.get(0));
                                arrayListGatt.remove(0);
                            }
                        }
                    }
                    else
                        synchronized(this)
                        {
                            arrayListGatt.remove(0);
                        }
                }
                if(mMsgHandler != null) mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_SERVICE);
                break;
            // Empties all three lists, then asks for a scan start. That start does nothing if a
            // scan is already running, because scanenable is still true.
            case ON_MSG_REMOVE:
                try{
                    arrayListGatt.clear();
                } catch (Exception e) {
                }
                try{
                    arrayListDevice.clear();
                } catch (Exception e) {
                }
                try{
                    mLeDevices.clear();
                } catch (Exception e) {
                }
                scanEnable( true);
                break;
            case BLE_MSG_CLEAR_SCAN:
                try{
                    arrayListGatt.clear();
                } catch (Exception e) {

                }
                try{
                    arrayListDevice.clear();
                } catch (Exception e) {

                }
                try{
                    mLeDevices.clear();
                } catch (Exception e) {

                }
                Log.e("ON_MSG_REMOVE","ON_MSG_REMOVE");
                break;
            // arg1 is the index addDevice gave the device in arrayListDevice. A new list entry
            // starts with the full countdown and the UI is told with BLE_MSG_FIND_DEVICE. An index
            // that no longer fits the list, for example after a clear, is ignored.
            case MSG_SCAN_RESULT_NEW:
                try {
                    if (arrayListDevice.size() >= 1) {
                        if (msg.arg1 < arrayListDevice.size()) {

                            BluetoothDevice device = arrayListDevice.get(msg.arg1);
                            BluetoothDeviceArray dia = new BluetoothDeviceArray();
                            dia.device = device;
                            dia.characteristic = null;
                            mLeDevices.add(dia);
                            dia.activeTicks = BLE_ACTIVES;
                            if(mMsgHandler != null)
                            {
                                byte[] nameb = new byte[device.getName().length()];
                                System.arraycopy(device.getName().getBytes(),0,nameb,0,nameb.length);
                                Message msgtoui = Message.obtain();
                                Bundle argdata = new Bundle();
                                argdata.putByteArray("BLE_NAME",nameb);
                                msgtoui.setData(argdata);
                                msgtoui.what = BLE_MSG_FIND_DEVICE;
                                mMsgHandler.sendMessage(msgtoui);
                            }
                        }
                    }
                }
                catch (Exception e) {

                }
                break;
        }
    }
    /**
     * Stores the characteristic on the first listed entry whose device equals the given one.
     * Nothing is stored if the device is not listed.
     */
    public void setWritePoint(BluetoothDevice device,BluetoothGattCharacteristic characteristic,boolean btouch)
    {
        for(int i=0;i<mLeDevices.size();i++)
        {
            if(mLeDevices.get(i).device.equals(device))
            {
                mLeDevices.get(i).characteristic = characteristic;
                break;
            }
        }
    }

    /**
     * Counts failed write callbacks up to 5. A successful callback resets it to 0, and so does
     * each sendData call.
     */
    private int resendCnt = 0;

    /**
     * Forwards a completed connection to the UI as BLE_MSG_CONNECTED.
     */
    private BluetoothLeClass.OnConnectListener mOnServiceConnect = new BluetoothLeClass.OnConnectListener() {
        @Override
        public void onConnect(BluetoothGatt gatt) {
            Log.e(TAG,"OnConnectListener");
            if(mMsgHandler != null)
            {
                Log.e(TAG,"OnConnectListener:"+BLE_MSG_CONNECTED);
                mMsgHandler.sendEmptyMessage(BLE_MSG_CONNECTED);
            }
        }
    };
    /**
     * On a dropped link, tells the UI, forgets the chosen device and closes mBLE's connection, so
     * the next connect starts from a closed state.
     */
    private BluetoothLeClass.OnDisconnectListener mOnServiceDisconnect = new BluetoothLeClass.OnDisconnectListener() {
        @Override
        public void onDisconnect(BluetoothGatt gatt) {
            Log.e(TAG,"OnDisconnectListener");
            if(mMsgHandler != null)
            {
                Log.e(TAG,"OnDisconnectListener:"+BLE_MSG_DISCONNECT);
                mMsgHandler.sendEmptyMessage(BLE_MSG_DISCONNECT);
            }
            connectBluetoothDevice = null;
            mBLE.close();
        }
    };

    /**
     * The handle is queued under the lock before the message is sent, so the handler always finds
     * it when it drains the queue.
     */
    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
        @Override
        public void onServiceDiscover(BluetoothGatt gatt) {
            if(gatt != null)
            {
                synchronized(BLE.this)
                {
                    arrayListGatt.add(gatt);
                }
                myHandle.sendEmptyMessage(ON_MSG_DISCOVER_SERVICE);
            }
        }
    };

    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "mOnDataAvailable r");
            characteristic.getValue();
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Failed writes raise resendCnt up to 5 and a success clears it. Only status is looked
            // at, and only while a UI handler is set.
            if(mMsgHandler != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (resendCnt < 5)
                        resendCnt++;
                } else if (status == BluetoothGatt.GATT_SUCCESS) {
                    resendCnt = 0;
                }
            }
        }

        @Override
        public void onCharacteristicRecved(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Notification bytes go to BLECFG.bleRecv together with the UI handler; an empty value
            // is skipped.
            byte[] rbuf = characteristic.getValue();
            if(rbuf.length > 0)
                BLECFG.bleRecv(rbuf, rbuf.length,mMsgHandler);
        }
    };

    private boolean process = false;
    private boolean callback_run = false;
    /**
     * True only for names that start with "HSCam"; a null name is rejected.
     */
    boolean blenameFilter(String name)
    {
        if(name == null) return false;
        if(name.indexOf("HSCam") == 0) return true;
        return false;
    }
    /**
     * Each accepted sighting makes sure a status record exists, adds the device if new, then walks
     * the advertisement looking for the first structure whose type byte is 0xff. Any exception
     * during this is swallowed, which drops that sighting.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    try{
                        String name = device.getName();
                        if(!blenameFilter(name)) return;
                        // On the first sighting of a name, pwcap starts at 110 and the other
                        // status fields at 0. The first parsed values therefore raise an update
                        // unless they match these exactly.
                        DeviceBDInfo bdinfo = devBDInfo.get(name);
                        if(bdinfo == null)
                        {
                            bdinfo = new DeviceBDInfo();
                            bdinfo.date = 0;
                            bdinfo.sync = 0;
                            bdinfo.pwcap = 110;
                            devBDInfo.put(name,bdinfo);
                        }
                        addDevice(device);
                        byte t_uap = (byte)0xff;

                        // Walks length-prefixed structures within the first 30 bytes: st points at
                        // a length byte, then at the type byte, and the next length sits rlen
                        // bytes after the type. For a record starting 02 01 06, rlen is 2, type 01
                        // is not 0xff, and st moves from 1 to 3.
                        int dlen = 30;
                        int st = 0;
                        while(st < dlen)
                        {
                            int rlen = scanRecord[st];
                            st++;
                            // manufacturer data record: version, two skipped bytes, then
                            // 4G SIM status, 4G step status, 4G connected flag, password capability
                            if(scanRecord[st] == t_uap)
                            {
                                // Counting from the type byte, ver is at +1, the SIM status at +4,
                                // the step status at +5, the 4G flag at +6 and pwcap at +7.
                                st++;
                                bdinfo.ver = scanRecord[st];
                                st++;
                                st++;
                                st++;
                                byte g4_sim_status = scanRecord[st];
                                st++;
                                byte g4_step_status = scanRecord[st];
                                st++;
                                byte connected4g = scanRecord[st];
                                st++;
                                byte pwcap = scanRecord[st];

                                // An update is sent only when one of these four fields changed
                                // since the last advertisement from this name; a change in ver
                                // alone raises none. Without a UI handler the change is kept for
                                // a later advertisement.
                                if(mMsgHandler == null || (bdinfo.pwcap == pwcap && connected4g == bdinfo.connected4g && g4_sim_status == bdinfo.g4_sim_status && g4_step_status == bdinfo.g4_step_status))
                                    break;
                                // Stored only after a change was detected, so the next
                                // advertisement is compared against these values.
                                bdinfo.g4_sim_status = g4_sim_status;
                                bdinfo.g4_step_status = g4_step_status;
                                bdinfo.connected4g = connected4g;
                                bdinfo.pwcap = pwcap;

                                Message message = Message.obtain();
                                message.what = BLE_MSG_DEVICE_UPDATE;
                                mMsgHandler.sendMessage(message);
                                break;
                            }
                            st += rlen;
                        }

                        return;
                    }catch(Exception e)
                    {
                    }
                }
            };

    /**
     * Always returns true. It asks mBLE to disconnect only when a device was chosen by connect;
     * otherwise it does nothing.
     */
    public boolean disconnect()
    {
        Log.e(TAG,"disconnect");
        if(connectBluetoothDevice != null)
        {
            mBLE.disconnect();
            connectBluetoothDevice = null;
        }
        return true;
    }
    /**
     * Returns the address of the first listed device with exactly this name, or null when there is
     * none or no name was given.
     */
    public String getAddress(String name)
    {
        if(name == null) return null;
        if(mLeDevices == null) return null;
        for(int i=0;i<mLeDevices.size();i++)
        {
            if(mLeDevices.get(i).device.getName() != null && mLeDevices.get(i).device.getName().equals(name))
            {
                return mLeDevices.get(i).device.getAddress();
            }
        }
        return null;
    }
    /**
     * Drops any current connection first, then picks the first listed device with this name.
     * connectBluetoothDevice is set before the connect call so that later service setup and
     * sendData refer to it. Returns mBLE.connect's result, or false when the name is not listed or
     * the call throws.
     */
    public boolean connect(String name)
    {
        disconnect();
        if(name == null) return false;
        if(mLeDevices == null) return false;
        for(int i=0;i<mLeDevices.size();i++)
        {
            Log.e("BLE", name + "==" + mLeDevices.get(i).device.getName());
            if(mLeDevices.get(i).device.getName() != null && mLeDevices.get(i).device.getName().equals(name))
            {
                try{
                    connectBluetoothDevice = mLeDevices.get(i);

                    boolean b = mBLE.connect(mLeDevices.get(i).device.getAddress());
                    Log.e(TAG, "connected:" + b + " address:" + mLeDevices.get(i).device.getAddress());
                    return b;
                }catch(Exception e)
                {
                    Log.e("BLE", name + "==" + e.toString());
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void run()
    {

    }
    /**
     * Removes the first listed entry with this name from both lists. Removing from arrayListDevice
     * moves every later device down by one position.
     */
    public void removeDevice(String name)
    {
        for(int i=0;i<mLeDevices.size();i++)
        {
            if(mLeDevices.get(i).device.getName().equals(name))
            {
                if(arrayListDevice.size() > 0 && arrayListDevice.contains(mLeDevices.get(i).device)) arrayListDevice.remove(mLeDevices.get(i).device);
                mLeDevices.remove(i);
                return;
            }
        }
    }

    /**
     * BluetoothDevice equality compares addresses, so a device already seen is skipped. A new one
     * is appended and its position is posted as arg1 of MSG_SCAN_RESULT_NEW.
     */
    public void addDevice(BluetoothDevice device)
    {
        if(device.getName().toString() == null) return;
        if(!arrayListDevice.contains(device))
        {
            arrayListDevice.add(device);
            Message message = Message.obtain();
            message.what = MSG_SCAN_RESULT_NEW;
            message.arg1 = arrayListDevice.size()-1;
            myHandle.sendMessage(message);
        }
    }

    /**
     * Posts to myHandle rather than calling __scanEnable, so the request runs in order with the
     * other handler work.
     */
    public void scanEnable(boolean enable)
    {
        if(enable)
            myHandle.sendEmptyMessage(MSG_SCAN_ENABLE);
        else
            myHandle.sendEmptyMessage(MSG_SCAN_DISABLE);
    }

    /**
     * Stops early when there is no adapter, enable() returns false or mBLE fails to initialize. In
     * those cases myHandle stays unset and no tick thread is started.
     */
    public BLE(Context ctx)
    {
        isExit = false;
        mCtx = ctx;
        scanenable = false;
        arrayListGatt = new ArrayList<BluetoothGatt>();
        arrayListDevice = new ArrayList<BluetoothDevice>();
        mHandler = new Handler();
        mLeDevices = new ArrayList<BluetoothDeviceArray>();
        mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            return;
        }
        if (!mBluetoothAdapter.enable()) {
            Log.e("BluetoothLeClass", "BluetoothLeClass");
            return;
        }
        mBLE = new BluetoothLeClass(mCtx);
        if (!mBLE.initialize()) {
            Log.e("BluetoothLeClass", "BluetoothLeClass");
            return;
        }
        // Any classic discovery is cancelled before the listeners are attached and scanning
        // begins.
        mBluetoothAdapter.cancelDiscovery();
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnDataAvailableListener(mOnDataAvailable);
        mBLE.setOnDisconnectListener(mOnServiceDisconnect);
        mBLE.setOnConnectListener(mOnServiceConnect);
        // new Handler() binds to the Looper of the constructing thread, so the constructor must
        // run on a thread that has one, such as the main thread.
        myHandle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                messageProcess(msg);
                super.handleMessage(msg);
            }
        };
        // Once a second, while a scan is running, counts down every listed device. This thread
        // reads mLeDevices while myHandle's thread changes it, and any exception just ends that
        // pass.
        Thread t = new Thread() {
            @Override
            public void run() {
                while (!isExit) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (scanenable) {
                            for (int i = 0; i < mLeDevices.size(); i++) {
                                BluetoothDeviceArray dia = mLeDevices.get(i);
                                if (dia.activeTicks > 0) {
                                    dia.activeTicks--;
                                    // With BLE_ACTIVES of 9, this fires when 4 remain. A device
                                    // still advertising is refreshed only through MSG_SCAN_RESULT,
                                    // and the restart gives the adapter a fresh scan.
                                    if (dia.activeTicks == BLE_ACTIVES - 5) {
                                        myHandle.sendEmptyMessage(MSG_RESCAN);
                                    } else if (dia.activeTicks == 0) {
                                        byte[] nameb = new byte[dia.device.getName().length()];
                                        System.arraycopy(dia.device.getName().getBytes(),0,nameb,0,nameb.length);
                                        Message msgtoui = Message.obtain();
                                        Bundle argdata = new Bundle();
                                        argdata.putByteArray("BLE_NAME",nameb);
                                        msgtoui.setData(argdata);
                                        msgtoui.what = BLE_MSG_DEVICE_DELETE;
                                        mMsgHandler.sendMessage(msgtoui);
                                    }
                                }
                            }
                        }
                    }catch(Exception e)
                    {

                    }
                }
            }
        };
        t.start();
    }

    /**
     * Wraps the start or stop in a task for scanThread, so the adapter call runs off myHandle's
     * thread.
     */
    private void __scanEnable(boolean enable)
    {
        // Start and stop run one after another on the scan thread, in the order asked. scanenable
        // keeps a second start or stop from being issued while already in that state.
        Runnable scanTask = new Runnable()
        {
            @Override
            public void run() {
            // The lock is this Runnable, a new object for each call; the single-thread executor is
            // what keeps the tasks apart.
            synchronized(this)
            {
        if (enable)
        {
            if(scanenable != true)
            {
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                scanenable = true;
                Log.e(TAG, "startLeScan>>>>");
            }
        } else {
            if(scanenable)
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                scanenable = false;
                Log.e(TAG, "stopLeScan");
            }

        }
            }
            }
        };
        scanThread.execute(scanTask);
    }
    /**
     * Within each service whose UUID begins "00006612", characteristic "00009076" gets
     * notifications turned on locally and every one of its descriptors written with
     * ENABLE_NOTIFICATION_VALUE. Characteristic "00009075" becomes the write-without-response
     * target stored for the device, and BLE_MSG_FIND_CTRLPOINT follows 50 ms later.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices,BluetoothGatt gatt) {
        for (BluetoothGattService service : gattServices) {
            Log.e(TAG," service :" + service.getUuid().toString());
            if(service.getUuid().toString().substring(0,8).equals("00006612"))
            {
                List<BluetoothGattCharacteristic> cts = service.getCharacteristics();
                for(BluetoothGattCharacteristic ct : cts)
                {
                    int pr = ct.getProperties();
                    String cs = ct.getUuid().toString().substring(0,8);
                    Log.e(TAG," Character :" + cs+ "  property : "+ String.format("%x",pr));

                    if(cs.equals("00009076"))
                    {
                        Log.e(TAG,"NOTIFY:" + cs + " ==" + (pr & 0x10));
                        mBLE.setCharacteristicNotification(ct, true);
                        List<BluetoothGattDescriptor> des = ct.getDescriptors();
                        if(des != null)
                        {
                            if(des.size() >0)
                            {
                                for(BluetoothGattDescriptor dct : des)
                                {
                                    dct.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(dct);
                                    Log.e(TAG,"NOTIFY ok:" + ct.getUuid().toString());
                                }
                            }
                        }
                    }else if(cs.equals("00009075"))
                    {
                        Log.e(TAG,"WRITE_TYPE_NO_RESPONSE:" + cs + " ==" + (pr & 0x01));
                        ct.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        // Links the characteristic to the listed entry for this GATT's device.
                        // connectBluetoothDevice is that same entry object when connect picked it,
                        // which is how sendData sees it.
                        setWritePoint(gatt.getDevice(), ct, false);
                        // The null check runs again inside the task because the handler can be
                        // replaced or cleared during the 50 ms wait.
                        if(mMsgHandler != null) mMsgHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mMsgHandler != null) mMsgHandler.sendEmptyMessage(BLE_MSG_FIND_CTRLPOINT);
                            }
                        },50);
                    }
                }
            }
        }
    }
    /**
     * Returns -1 when there is no chosen device, no characteristic or every write attempt fails,
     * and 0 otherwise, including after a caught exception. It blocks the caller during retries and
     * for a 40 ms pause after a write.
     */
    public int sendData(byte[] data)
    {
        try {
            resendCnt = 0;
            if(connectBluetoothDevice == null)
            {
                Log.e("TAG","connectBluetoothDevice == null");
                return -1;
            }
            if(connectBluetoothDevice.characteristic == null)
            {
                Log.e("TAG","connectBluetoothDevice.characteristic == null");
                return -1;
            }

            // The value is set on the shared characteristic object, so concurrent sendData calls
            // would overwrite each other's data.
            connectBluetoothDevice.characteristic.setValue(data);

            // up to 10 write attempts, 100 ms apart
            int rst = 0;
            while(rst < 10 && (!mBLE.writeCharacteristic(connectBluetoothDevice.characteristic)) )
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // When every call fails, rst runs from 0 to 9. The tenth failure returns -1 here
                // after its 100 ms sleep, so the loop never exits with rst at 10.
                if (rst > 8) return -1;
                rst++;
            }
            try {
                // A fixed 40 ms pause after a write that was accepted, before returning to the
                // caller.
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
        return 0;
    }
}
