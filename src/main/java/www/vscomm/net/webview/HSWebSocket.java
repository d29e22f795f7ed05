/*
 * Manages WebSocket connections for the page and routes their events to HSOSApi callbacks. Each
 * connection gets a fresh objId from a counter and is stored under it in sockMap, while nid is the
 * caller's id that may group them. connect first drops every connection with the same nid, then
 * opens the new one asynchronously. Whichever path first takes a connection out of the map,
 * whether disconnect, connect error, close or failed creation, is the one that reports the
 * disconnect, so the page hears it once per connection.
 */
package www.vscomm.net.webview;

import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HSWebSocket {
    private static final String TAG = "HSWebSocket";
    private static HashMap<Long,HSWebSocket> sockMap = new HashMap<Long,HSWebSocket>();
    /**
     * Counter for objIds; the first connection gets 11.
     */
    private static long g_objId = 10;
    private long nid;
    private long objId;
    private String url;
    WebSocket mWebSocket;
    WebSocketFactory mWebSocketFactory;

    /**
     * Returns the new objId right away; the outcome arrives later through webSocket_onConnect or
     * webSocket_onDisconnect.
     */
    public static long connect(long id, String url) {
        HSWebSocket.removeSocket(id);
        HSWebSocket hsSock = new HSWebSocket(id, url);
        synchronized (HSWebSocket.sockMap) {
            HSWebSocket.sockMap.put(hsSock.objId,hsSock);
        }
        hsSock.connect();
        Log.e(TAG, "connect="+hsSock.objId);
        return hsSock.objId;
    }

    /**
     * Returns -5 for an unknown objId and 0 otherwise, even when the text is dropped because the
     * connection is not open yet.
     */
    public static int sendText(long objId, String text) {
        HSWebSocket hsSock;
        synchronized (HSWebSocket.sockMap) {
            hsSock = HSWebSocket.sockMap.get(objId);
        }
        if(hsSock == null)
            return -5;
        hsSock.sendMessage(text);
        return 0;
    }

    /**
     * The entry leaves the map before the socket is closed, so the listener's onDisconnected finds
     * nothing and does not report a second time.
     */
    public static void disconnect(long nId) {
        HSWebSocket hsSock = HSWebSocket.removeSocketByObjId(nId);
        if(hsSock != null){
            hsSock.mWebSocket.disconnect();
            Log.e(TAG, "disconnect="+hsSock.objId);
        }
    }

    public static HSWebSocket removeSocketByObjId(long objId) {
        synchronized (HSWebSocket.sockMap) {
            HSWebSocket hsSock = HSWebSocket.sockMap.get(objId);
            if (hsSock != null) {
                HSWebSocket.sockMap.remove(hsSock.objId);
                return hsSock;
            }
        }
        return null;
    }

    // 按登录及链接id移除
    public static void removeSocket(long nId) {
        // Closes and removes each matching entry, so these connections are not reported through
        // webSocket_onDisconnect either.
        synchronized (HSWebSocket.sockMap) {
            Iterator<Map.Entry<Long,HSWebSocket>> it = HSWebSocket.sockMap.entrySet().iterator();
            while(it.hasNext()){
                Map.Entry<Long,HSWebSocket> entry = it.next();
                HSWebSocket sock = entry.getValue();
                if (sock.nid == nId) {
                    sock.mWebSocket.disconnect();
                    it.remove();
                }
            }
        }
    }

    public HSWebSocket(long id, String url) {
        this.nid = id;
        g_objId++;
        this.objId = g_objId;
        this.url = url;
        mWebSocket = null;
        // Waits at most 6000 ms for the connection to be set up.
        mWebSocketFactory = new WebSocketFactory().setConnectionTimeout(6000);
    }

    public void connect() {
        try {
            // Asynchronous connect returns at once; success or failure comes back on the listener.
            mWebSocket = mWebSocketFactory.createSocket(url).setFrameQueueSize(6).setMissingCloseFrameAllowed(true)
                    .addListener(new NVWebSocketListener(this)).connectAsynchronously();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());

            HSWebSocket sock = HSWebSocket.removeSocketByObjId(objId);
            if(sock != null) {
                // 只在第一次时回调即可
                HSOSApi.webSocket_onDisconnect(objId);
            }
        }
    }

    public void sendMessage(String text) {
        if (mWebSocket != null && mWebSocket.isOpen()) {
            mWebSocket.sendText(text);
        }
    }

    // 连接状态及接收数据
    class NVWebSocketListener extends WebSocketAdapter {
        private HSWebSocket hsSock;
        public NVWebSocketListener( HSWebSocket theSock) {
            hsSock = theSock;
        }
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            HSOSApi.webSocket_onConnect(hsSock.objId);
            Log.e(TAG, "webSocket_onConnect="+hsSock.objId);
        }
        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            HSWebSocket sock = HSWebSocket.removeSocketByObjId(hsSock.objId);
            if(sock != null) {
                // 只在第一次时回调即可
                HSOSApi.webSocket_onDisconnect(hsSock.objId);
            }
            Log.e(TAG, "onConnectError="+hsSock.objId);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            HSWebSocket sock = HSWebSocket.removeSocketByObjId(hsSock.objId);
            if(sock != null) {
                // 只在第一次时回调即可
                HSOSApi.webSocket_onDisconnect(hsSock.objId);
            }
            Log.e(TAG, "onDisconnected="+hsSock.objId);
        }
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            HSOSApi.webSocket_onText(hsSock.objId, text);
        }
    }
}
