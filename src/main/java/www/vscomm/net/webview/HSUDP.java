/*
 * Keeps one UDP link per device id between the web page and a device server, and reports what
 * arrives back to the page through JavaScript callbacks. udpCall dispatches the page's requests by
 * method name, and create binds a local port, connects the socket and starts a receive thread.
 * connect sends a plain handshake carrying a random local uuid. The device's plain reply carries
 * its own uuid, from which recvProcess derives devKey. keepAlive and sendJson need that key to
 * encrypt their payloads, and encrypted replies are decrypted and forwarded. destroy or a socket
 * error stops the thread, which closes the socket and drops the instance from the table.
 */
package www.vscomm.net.webview;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.AesUtils;
import www.vscomm.net.common.JCType;

public class HSUDP {
    private static final String TAG = "HSUDP";
    /**
     * Live links keyed by device id; create refuses a second entry for the same id.
     */
    private static HashMap<String, HSUDP> instances = new HashMap<>();
    private DatagramSocket sock = null;
    private DatagramPacket recvPack = null;
    private int mPort;
    private InetAddress mSrvAddr;
    private boolean mRun = true;
    private String mCID;
    boolean udpConnected = false;
    /**
     * Local port remembered per device id, so a link created again for the same id first tries the
     * port it had before.
     */
    private static HashMap<String, Socket> socketMap = new HashMap<>();
    static int basePort = 50000;
    
    /**
     * Sequence number put into each keepAlive request.
     */
    private int tx_sn = 0;
    /**
     * Session key set by the handshake reply; stays null until then, and the encrypted sends and
     * receives need it.
     */
    private byte[] devKey = null;
    private String uuid;
    private int ncid;
    private String pwd;


    /**
     * @param cid device id; the six characters from index 10 on are a base-36 number
     */
    public HSUDP(String cid) {
        mCID = cid;
        sock = null;
        // Local half of the handshake, sent in connect and mixed into the session key.
        uuid = getRandomString(8);
        // Numeric device id written into the first four bytes of every packet; the id must be at
        // least 16 characters long for the session key.
        ncid = str_cid_2_int6(cid.substring(10));
    }
    /**
     * Reads six base-36 characters, the first being the most significant: "00000Z" gives 35 and
     * "000010" gives 36. Characters below 'A' count as decimal digits and the rest as 'A'=10
     * onwards.
     */
    public int str_cid_2_int6(String str){
        int res = 0;
        int m = 1;
        int[] digits = new int[6]; 
        int ch;
        for (int i = 0; i < 6; i++) {
            ch = str.charAt(i);
            if(ch < 'A'){
                ch -= '0';
                digits[5-i] = ch;
            }else{
                ch -= 'A';
                digits[5-i] = ch + 10;
            }
        }
        for (int i = 0; i < 6;i++){
            res += digits[i]*m;
            m *= 36;
        }
        return res;
    }
    /**
     * Draws each character uniformly from the 63-character alphabet below.
     */
    public static String getRandomString(int length){  
        String base = "_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";  
        Random random=new Random();  
        StringBuffer sb=new StringBuffer();  
        for(int i=0;i<length;i++){  
            int number=random.nextInt(base.length());  
            sb.append(base.charAt(number));  
        }  
        return sb.toString();  
    } 


    /**
     * {
     *  cid:'',
     *  ip:'',
     *  port:0,
     *  pwd:'',
     * }
     */
    public static String create(JSONObject json) {
        String cid;
        String ip;
        int port;
        String pwd;
        try {
            cid = json.getString("cid");
            ip = json.getString("ip");
            port = json.getInt("port");
            pwd = json.getString("pwd");
        } catch (JSONException e1) {
            return "{\"errno\":-2,\"msg\":\"param error\"}";
        }
        HSUDP m = instances.get(cid);
        if (m != null) {
            Log.e(TAG, "exist");
            return "{\"errno\":5,\"msg\":\"exist\"}";
        }
        HSUDP thiz = new HSUDP(cid);
        // The lock covers the shared port table and basePort, so two callers cannot pick the same
        // fresh port.
        synchronized (HSUDP.socketMap) {
            HSUDP.Socket sV = HSUDP.socketMap.get(cid);
            if(sV == null){
                // A new id takes the next port after the last one handed out, so the first link
                // binds 50001.
                HSUDP.basePort++;
                sV = new HSUDP.Socket(HSUDP.basePort);
                HSUDP.socketMap.put(cid,sV);
                Log.i(TAG, "bind basePort="+HSUDP.basePort);
            }
            try {
                thiz.sock = new DatagramSocket(sV.port);
            } catch (SocketException e) {
                // the remembered port is taken: try the following ports
                while(HSUDP.basePort<65533){
                    try {
                        HSUDP.basePort++;
                        thiz.sock = new DatagramSocket(HSUDP.basePort);
                        // Remembers the port that worked, so later links for this id start from
                        // it.
                        sV.port = HSUDP.basePort;
                        Log.i(TAG, "rebind basePort="+HSUDP.basePort);
                        break;
                    } catch (SocketException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        try {
            thiz.pwd = pwd;
            thiz.mPort = port;
            thiz.mSrvAddr = InetAddress.getByName(ip);
            thiz.recvPack = new DatagramPacket(new byte[2048], 2048);
            thiz.sock.setReuseAddress(true);
            // A connected UDP socket sends only to this server and receives only from it.
            thiz.sock.connect(thiz.mSrvAddr, thiz.mPort);
            thiz.udpConnected = true;

            Log.e(TAG, "create");
        } catch (SocketException | UnknownHostException e) {
            thiz.sock.close();
            thiz.udpConnected = false;
            Log.e(TAG, e.toString());
            return "{\"errno\":-3,\"msg\":\"DatagramSocket error\"}";
        }
        // Registered before the thread starts, so a thread that ends at once on an error can still
        // remove this instance.
        instances.put(cid, thiz);
        thiz.thread();
        return "{\"errno\":0}";
    }

    /**
     * {
     *  cid:'',
     *  call:'',
     * }
     */
    public static String udpCall(JSONObject json) {
        try {
            String cid = json.getString("cid");
            String call = json.getString("call");
            HSUDP s = instances.get(cid);
            if (s == null && !call.equals("create")) {
                return "{\"errno\":-10000,\"msg\":\"no object\"}";
            }
            try {
                Method md = HSUDP.class.getMethod(call, JSONObject.class);
                return (String) md.invoke(s, json);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"errno\":-10001}";
    }

    public void thread(){
        new Thread() {
            @Override
            public void run() {
                try {
                    // The 100 ms timeout lets the loop notice mRun turning false after destroy
                    // instead of blocking in receive.
                    sock.setSoTimeout(100);
                } catch (SocketException e2) {
                    e2.printStackTrace();
                    mRun = false;
                }
                while (mRun) {
                    try {
                        sock.receive(recvPack);
                        int RecvLength = recvPack.getLength();
                        if (RecvLength > 0) {
                            // The buffer is reused for every packet, so recvProcess must finish
                            // with the data before the next receive.
                            byte[] pData = recvPack.getData();
                            recvProcess(pData, RecvLength);
                        }
                    } catch (SocketTimeoutException e) {
                        continue;
                    } catch (IOException e) {
                        Log.e(TAG, "IOException");
                        e.printStackTrace();
                        mRun = false;
                        break;
                    }
                }
                sock.close();
                sock = null;
                // a link lost to an error leaves the table, so that the page can create it again
                if (instances.get(mCID) == HSUDP.this) instances.remove(mCID);
                Log.e(TAG, "exit");
            }
        }.start();
    }

    /**
     * {
     *  cid:'',
     * }
     */
    public String connect(JSONObject json) {
        String jsonstr = null;
        try {
            JSONObject req = new JSONObject();
            req.put("REQ", "KeepAlive");
            req.put("UUID", uuid);
            jsonstr = req.toString();
            byte[] dbyte = jsonstr.getBytes();
            byte[] pRaw = new byte[6 + dbyte.length + 64];
            JCType.int2byte(ncid, pRaw, 0);// 写入CID
            JCType.short2byte((short) 0x7838, pRaw, 4);// 写入cmd
            System.arraycopy(dbyte, 0, pRaw, 6, dbyte.length);// 写入命令数据
            int len = 6 + dbyte.length;
            DatagramPacket sData = new DatagramPacket(pRaw, len);
            if (send(sData)) {
                Log.i(TAG, "connect");
                return "{\"errno\":0}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"errno\":-1}";
    }

    /**
     * {
     *  cid:'',
     * }
     */
    public String keepAlive(JSONObject json) {
        String jsonstr = null;
        try {
            JSONObject req = new JSONObject();
            req.put("REQ", "KeepAlive");
            req.put("SN", tx_sn);
            // The number is used up even when no key exists yet and nothing is sent.
            tx_sn++;
            jsonstr = req.toString();
            byte[] dbyte = jsonstr.getBytes();
            // The 64 spare bytes leave room for the ciphertext to be longer than the plain text;
            // only len bytes go out.
            byte[] pRaw = new byte[6 + dbyte.length + 64];
            JCType.int2byte(ncid, pRaw, 0);// 写入CID
            if(devKey == null){
                return "{\"errno\":-1}";
            }
            JCType.short2byte((short) 0x3838, pRaw, 4);// 写入cmd
            byte[] res = AesUtils.aesEncrypt(dbyte, 0, devKey);
            System.arraycopy(res, 0, pRaw, 6, res.length);// 写入命令数据
            int len = 6 + res.length;
            DatagramPacket sData = new DatagramPacket(pRaw, len);
            if (send(sData)) {
                return "{\"errno\":0}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"errno\":-1}";
    }

    /**
     * Returns false on any send IOException.
     */
    public boolean send(DatagramPacket sData) {
        try {
            sock.send(sData);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * {
     *  cid:'',
     *  js:{...},
     * }
     */
    public String sendJson(JSONObject json) {
        try {
            JSONObject jcmd = json.getJSONObject("js");
            String strU = jcmd.toString();
            byte[] dbyte = strU.getBytes();
            Log.e(TAG, json.toString());
            byte[] res = AesUtils.aesEncrypt(dbyte, 0, devKey);
            if(res == null){
                return "{\"errno\":-1}";
            }
            byte[] pRaw = new byte[6 + res.length];
            System.arraycopy(res, 0, pRaw, 6, res.length);// 写入命令数据
            int len = 6 + res.length;
            JCType.int2byte(ncid, pRaw, 0);// 写入CID
            JCType.short2byte((short) 0x3838, pRaw, 4);// 写入cmd
            DatagramPacket sData = new DatagramPacket(pRaw, len);
            if (send(sData)) {
                return "{\"errno\":0}";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"errno\":-2}";
    }

    /**
     * {
     *  cid:'',
     * }
     */
    public String destroy(JSONObject json) {
        // Only stops the loop; the receive thread closes the socket within about one 100 ms
        // timeout.
        instances.remove(this.mCID);
        mRun = false;
        Log.e(TAG, "destroy:" + this.mCID);
        return "{\"errno\":0}";
    }

    /**
     * {
     *  cid:'',
     * }
     */
    public String checkValued(JSONObject json) {
        if (mRun) {
            return "{\"errno\":0}";
        } else {
            return "{\"errno\":-1}";
        }
    }

    /**
     * Packets of six bytes or fewer, or carrying another device's id, are dropped. Bytes 0..3 hold
     * the id, 4..5 the command, and the rest the payload.
     */
    private void recvProcess(byte pAes[], int RecvLength) {
        if (RecvLength <= 6) {
            return;
        }
        int devCID = JCType.byte2int(pAes, 0);
        short cmd = JCType.byte2short(pAes, 4);
        if (ncid != devCID) {
            return;
        }
        // bit 0x4000 marks a plain-text (unencrypted) payload
        int ascii = cmd & 0x4000;
        // With the flag removed, 0x7839 and 0x3839 both become 0x3839; only the former counts as
        // plain text.
        cmd = (short) (cmd & 0x3fff);
        byte[] raw = new byte[RecvLength - 6];
        System.arraycopy(pAes, 6, raw, 0, raw.length);
        Log.e(TAG, "cmd=" + String.format("%x", cmd)+" lens="  + RecvLength);
        if (cmd == 0x3839) {
            // A plain 0x3839 is the handshake reply; an encrypted one is a message for the page.
            if (ascii > 0) {
                JSONObject jsObj;
                try {
                    String json_str = new String(raw);
                    jsObj = new JSONObject(json_str);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                if (!jsObj.has("UUID")) {
                    return;
                }
                String UUID = "";
                try {
                    UUID = jsObj.getString("UUID");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // Both uuids must be 8 characters, since exactly 8 bytes of each are copied.
                if (UUID.length() != 8) {
                    return;
                }
                // session key = md5(cid[16] + pwd + local uuid + device uuid)
                byte[] pwdBytes = pwd.getBytes();
                // With a 6-byte pwd the buffer is 38 bytes: id at 0..15, pwd at 16..21, local uuid
                // at 22..29, device uuid at 30..37.
                byte[] tmp = new byte[16 + 8 + 8 + pwdBytes.length];
                System.arraycopy(mCID.getBytes(), 0, tmp, 0, 16);
                System.arraycopy(pwdBytes, 0, tmp, 16, pwdBytes.length);
                int offset = 16 + pwdBytes.length;
                System.arraycopy(uuid.getBytes(), 0, tmp, offset, 8);
                System.arraycopy(UUID.getBytes(), 0, tmp, offset + 8, 8);
                devKey = AesUtils.md5(tmp);
                JavaScriptMethod.jsCallback("HSUDP.onConnected", "{\"cid\":\""+mCID+"\",\"uid\":\""+uuid+"\"}");
            } else {
                // Encrypted data that arrives before the handshake cannot be read and is dropped.
                if(devKey == null){
                    return;
                }
                try {
                    byte[] usrData = AesUtils.aesDecrypt(raw, 0, devKey);
                    if (usrData == null) {
                        return;
                    }
                    String strU = new String(usrData);
                    JSONObject jcmd = new JSONObject(strU);
                    // Adds the device id so the page can tell which link the message came from.
                    jcmd.put("cid", mCID);
                    JavaScriptMethod.jsCallback("HSUDP.onMessage", jcmd.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("AesDecError", "recvProcess from <= " + raw.length);
                }
            }
        } else if (cmd == 0x3938) {
            JavaScriptMethod.jsCallback("HSUDP.onOffline", "{\"cid\":\""+mCID+"\"}");
        }
    }

    /**
     * Returns the first local address whose text contains "192.168.8.", or an empty string when
     * none does or the interfaces cannot be listed.
     */
    public String getHostAddr() {
        try {
            List<NetworkInterface> nifs = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : nifs) {
                Enumeration<InetAddress> nifAddresses = nif.getInetAddresses();
                while (nifAddresses.hasMoreElements()) {
                    InetAddress adr = nifAddresses.nextElement();
                    if (adr.toString().indexOf("192.168.8.") >= 0) {
                        Log.i("nifAddresses==>", adr.toString());
                        return adr.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Holds the port remembered for one device id; create updates it when it has to move to a
     * later port.
     */
    public static class Socket {
        int port;
        public Socket(int port) {
            this.port = port;
        }
    }
}
