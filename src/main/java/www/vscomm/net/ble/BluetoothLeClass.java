/*
 * Wraps the Android GATT client for one LE device at a time. initialize obtains the adapter, and
 * connect then opens a single BluetoothGatt held in mBluetoothGatt and tied to mGattCallback. The
 * callback forwards connection, service, read, write and notification events to four optional
 * listeners, and it starts service discovery itself once a connection comes up.
 * readCharacteristic, setCharacteristicNotification, writeCharacteristic and
 * getSupportedGattServices all act on that one client and do nothing useful after close. Separate
 * helpers turn an object into URL-encoded text and back, and store such text in SharedPreferences
 * under "blegatt".
 */
package www.vscomm.net.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class BluetoothLeClass
{
    private final static String TAG = "BLETAG";

    private BluetoothManager	mBluetoothManager;
    private BluetoothAdapter	mBluetoothAdapter;
    private String				mBluetoothDeviceAddress;
    /**
     * The one GATT client. connect replaces it, and close releases it and sets it to null.
     */
    private BluetoothGatt		mBluetoothGatt;
    private SYWBluetoothGatt	mSYWBluetoothGatt;
    private Context mContext;

    public interface OnDataAvailableListener {
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status);
        public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status);
        public void onCharacteristicRecved(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status);
    }

    public interface OnServiceDiscoverListener {
        public void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnConnectListener {
        public void onConnect(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        public void onDisconnect(BluetoothGatt gatt);
    }

    private OnConnectListener mOnConnectListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDataAvailableListener	mOnDataAvailableListener;

    /**
     * Java serialization bytes are read as ISO-8859-1, which maps each byte to one char with no
     * loss, then URL-encoded so the result is plain text that can be stored as a string.
     */
    private String serialize(SYWBluetoothGatt bluetoothGatt) throws IOException{
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(bluetoothGatt);
        String str=byteArrayOutputStream.toString("ISO-8859-1");
        str= URLEncoder.encode(str, "UTF-8");
        objectOutputStream.close();
        byteArrayOutputStream.close();
        Log.d("serial", "serialize str ="+str);
        return str;
    }

    /**
     * Reverses serialize step by step. It throws ClassNotFoundException or ClassCastException when
     * the text holds some other type.
     */
    private SYWBluetoothGatt deSerialization(String string) throws IOException, ClassNotFoundException {
        String redStr=URLDecoder.decode(string,"UTF-8");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
        ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
        SYWBluetoothGatt bluetoothGatt = (SYWBluetoothGatt) objectInputStream.readObject();
        objectInputStream.close();
        byteArrayInputStream.close();
        return bluetoothGatt;
    }

    /**
     * Writes to key "blegatt" in the private preferences file "blegatt". commit writes
     * synchronously.
     */
    void saveObject(String string)
    {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("blegatt", Context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
        editor.putString("blegatt", string);
        editor.commit();//提交修改
    }

    /**
     * Returns null when nothing has been saved.
     */
    String getObject()
    {
        SharedPreferences sp = mContext.getSharedPreferences("blegatt", modPrivate);
        String blegatt = sp.getString("blegatt", null);
        return blegatt;
    }

    public void setOnConnectListener(OnConnectListener l) {
        mOnConnectListener = l;
    }
    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }
    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }
    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public BluetoothLeClass(Context c) {
        mContext = c;
    }

    /**
     * Must succeed before connect, which returns false while the adapter is null. The manager is
     * fetched once and reused, but the adapter is re-read on every call.
     */
    public boolean initialize()
    {
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(TAG,"onConnectionStateChange:status :"+status+" newState:"+newState);

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                // The listener hears of the connection before discovery starts. Discovery uses the
                // field rather than gatt, so it is skipped once close has set the field to null.
                // Its result arrives in onServicesDiscovered.
                if(mOnConnectListener!=null)
                    mOnConnectListener.onConnect(gatt);
               if (mBluetoothGatt != null && !mBluetoothGatt.discoverServices())
                    Log.e(TAG, "discoverServices:false");

            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.e(TAG, "Disconnected from GATT server."+mBluetoothGatt);
                //非主动关闭连接的时候，断开时触发

                Log.e(TAG, "mOnDisconnectListener."+mOnDisconnectListener);
                // This runs for every STATE_DISCONNECTED report, whether from disconnect() or a
                // lost link, and status is not examined.
                if (mOnDisconnectListener != null)
                {
                    mOnDisconnectListener.onDisconnect(gatt);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            super.onServicesDiscovered(gatt, status);
            // The else branch also logs a successful discovery when no listener is set.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null)
            {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            }
            else
            {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt,characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);

            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicWrite(gatt,characteristic, status);
            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // this is for data recved
            if (mOnDataAvailableListener != null) {
                // Notified values are forwarded as onCharacteristicRecved. The status is fixed at
                // 0 because this callback carries none.
                mOnDataAvailableListener.onCharacteristicRecved(gatt,characteristic, 0);
            }
        }
    };
    private final static int modPrivate = Context.MODE_PRIVATE;//sharedPreferences访问权限， 私有
    /**
     * The address must be in valid Bluetooth address form; getRemoteDevice throws
     * IllegalArgumentException for a malformed one rather than returning null.
     */
    public boolean connect(String address)
    {
        Log.e(TAG, "connect....");
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Any previous client is closed first, so only one connection is held.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.e(TAG, "Device not found.  Unable to connect.");
            return false;
        }

            // From API 23 the LE transport is forced, which matters for dual-mode devices.
            // autoConnect false makes this a direct attempt rather than a background wait.
            if (Build.VERSION.SDK_INT >= 23)
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            else
                mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);

        if(mBluetoothGatt==null)
        {
            return false;
        }

            Log.e(TAG, "===>Trying to create a new connection:" + mBluetoothGatt + " address:" + address);

        // true only means the attempt started. Success or failure arrives later in
        // onConnectionStateChange.
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * The client object is kept, so STATE_DISCONNECTED still arrives through the callback. Call
     * close to release it.
     */
    public void disconnect()
    {
        Log.e(TAG, "mBluetoothGatt disconnect:"+mBluetoothGatt);
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Does nothing when no client is held. Afterward, the read, write and notification methods
     * return early.
     */
    public void close()
    {
        if (mBluetoothGatt == null)
        {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;

        Log.e(TAG, "mBluetoothGatt close");
    }
    /**
     * The value arrives asynchronously in onCharacteristicRead.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Only sets the local notification flag on the client. Values then arrive through
     * onCharacteristicChanged and onCharacteristicRecved.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            Log.e(TAG, "setCharacteristicNotification false");
            return;
        }
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Returns false with no client, or when Android refuses to start the write, for example while
     * another GATT operation is still pending. Completion is reported in onCharacteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "writeCharacteristic false");
            return false;
        }
        if(!mBluetoothGatt.writeCharacteristic(characteristic))
            return false;
        return true;
    }

    /**
     * Returns null with no client. The list is only filled once service discovery has finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null)
            return null;

        return mBluetoothGatt.getServices();
    }
}
