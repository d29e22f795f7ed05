/*
 * Bridge object exposed to a WebView page: its @JavascriptInterface methods take calls from the
 * page's script and forward them to file helpers, the Native codec tables, socket, UDP, VoIP,
 * camera and video helpers, while its static methods push events back by running script in the
 * same WebView. A single instance is created by load and read through getInstance, so the static
 * methods rely on load having run first. Script is evaluated only from runnables posted to
 * mHandler, the handler bound to the thread that ran the constructor. The page refers to codec
 * objects by ids: Native slot numbers for MP4Mixer and AVDecoder, and counter values kept in
 * objMap for H264HWDecoder.
 */
package www.vscomm.net.webview;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.huawei.hms.support.log.common.Base64;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.audio.HSVoip;
import www.vscomm.net.avdecoder.H264HWDecoder;
import www.vscomm.net.file.HSFile;
import www.vscomm.net.jni.Native;

public class HSOSApi {

    /**
     * Set once by load; null until then, so getInstance and every static event method here need
     * load to have run.
     */
    private static HSOSApi singleton = null;
    public static HSOSApi getInstance(){
        return singleton;
    }

    private Context mctx;
    private Handler mHandler;

    /**
     * Maps the short class names the page may send to jscall onto full Java class names; filled by
     * load.
     */
    private static HashMap<String,String> classNameMap = new HashMap<>();
    private WebView mWebView;
    H5WebView mh5;

    public static HSOSApi load(H5WebView mh5, WebView mWebView, Context ctx){
        // Later load calls return the first instance and ignore their arguments.
        if(singleton == null){
            singleton = new HSOSApi(mh5, mWebView, ctx);
            classNameMap.put("BLECFG","www.vscomm.net.ble.BLECFG");
        }

        return singleton;
    }

    public HSOSApi(H5WebView mh5, WebView mWebView, Context ctx) {
        this.mh5 = mh5;
        this.mctx = ctx;
        this.mWebView = mWebView;
        // A Handler built with no looper argument binds to the looper of the constructing thread,
        // so the constructor must run on a thread with a looper; handleMessage adds nothing, as
        // this handler is only used to post runnables.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    public static void postMessage(JSONObject msg){
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                // quote turns the JSON text into a JavaScript string literal, so the page's
                // HSOSApi.message receives a string it must parse, not an object.
                getInstance().mWebView.evaluateJavascript("javascript:HSOSApi.message(" + JSONObject.quote(msg.toString()) + ")",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
            }
        });
    }

    public static void notify(String msg){

        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e("HSOSMessage","HSOSMessage_message="+msg);
                getInstance().mWebView.evaluateJavascript("javascript:HSOSApi.message(" + JSONObject.quote(msg) + ")",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
            }
        });
    }

    /**
     * Wraps arg as a func/param object; notify("f", [1]) sends the text {"func":"f","param":[1]},
     * and a JSONException just skips sending.
     */
    public static void notify(String func, JSONArray arg){
        JSONObject msg = new JSONObject();
        try {
            msg.put("func", func);
            msg.put("param", arg);
            notify(msg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void notify(String func, JSONObject arg){
        JSONObject msg = new JSONObject();
        try {
            msg.put("func", func);
            msg.put("param", arg);
            notify(msg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"clas":..., "func":..., "param":{...}}: clas is looked up in classNameMap, that
     * class's public static no-argument getObj supplies the target, and its public method named
     * func taking (JSONObject, Context) is invoked with param and mctx, its result cast to String.
     * For clas "BLECFG" and func "f" that is BLECFG.getObj().f(param, mctx). An unknown clas,
     * unparsable JSON or any of the reflection failures caught below ends in the error reply.
     */
    @JavascriptInterface
    public String jscall(String json){
        Log.e("HSJS", json);
        do {
            try {
                JSONObject args = new JSONObject(json);
                String clas = args.getString("clas");
                String className = classNameMap.get(clas);
                if(className != null) {
                    Class classObj = Class.forName(className);
                    Object obj = classObj.getMethod("getObj").invoke(null);
                    String func = args.getString("func");
                    Method method = classObj.getMethod(func,JSONObject.class, Context.class);
                    if(method != null) {
                        return (String) method.invoke(obj,args.getJSONObject("param"), mctx);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } while(false);

        Log.e("HSJS","error");
        // quote escapes the request text so the reply stays valid JSON; Errno -1024 marks a call
        // that found no target.
        return "{\"Errno\":-1024,\"ErrMsg\":"+JSONObject.quote(json+":not found")+"}";
    }

    @JavascriptInterface
    public void appExit(){
        // Ends the whole process with status 0.
        System.exit(0);
    }

    @JavascriptInterface
    public String checkOS(){
        Log.e("HSJS","checkOS");
        return "android";
    }

    MediaPlayer mp = null;

    @JavascriptInterface
    public void messageRing(String type){
        // Any previous player is stopped and released first, so a new call replaces the old sound
        // and an empty type only silences it.
        if(mp != null){
            try {
                mp.stop();
            }catch (Exception e){}
            mp.release();
            mp = null;
        }
        if(type.length() >= 1) {
            try {
                mp = new MediaPlayer();
                // Any other non-empty type sets no data source, so prepare throws and the catch
                // releases the player.
                if (type.equals("phone")) {
                    mp.setDataSource(mctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
                } else if (type.equals("message")) {
                    mp.setDataSource(mctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                if (mp != null) mp.release();
                mp = null;
                e.printStackTrace();
            }
        }
    }

    @JavascriptInterface
    public long webSocketConnect(long cid, String url){
        return HSWebSocket.connect(cid,url);
    }

    @JavascriptInterface
    public int webSocketSendText(long cid, String tx){
        return HSWebSocket.sendText(cid,tx);
    }


    @JavascriptInterface
    public void webSocketDisconnect(long cid){
        HSWebSocket.disconnect(cid);
    }

    /**
     * Socket events are posted to mHandler and call the page's HSWebSocket handlers with the
     * connection id; these read singleton directly, so load must have run.
     */
    public static void webSocket_onConnect(long cid){
        singleton.mHandler.post(new Runnable() {
            @Override
            public void run() {
                singleton.mWebView.evaluateJavascript("javascript:HSWebSocket.onConnect(" + cid + ")",
                        null);
            }
        });
    }

    public static void webSocket_onDisconnect(long cid){
        singleton.mHandler.post(new Runnable() {
            @Override
            public void run() {
                singleton.mWebView.evaluateJavascript("javascript:HSWebSocket.onDisconnect(" + cid + ")",
                        null);
            }
        });
    }


    public static void webSocket_onText(long cid, String msg){
        singleton.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the text is quoted; cid is a number and is inserted as is.
                singleton.mWebView.evaluateJavascript("javascript:HSWebSocket.onText(" + cid + "," + JSONObject.quote(msg) + ")",
                        null);
            }
        });
    }

    @JavascriptInterface
    public boolean webSocketValued(){
        return true;
    }

    @JavascriptInterface
    public String udpCall(String json){
        try {
            return HSUDP.udpCall(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returned when json does not parse; udpCall's own reply is passed through otherwise.
        return "{\"errno\":-2,\"msg\":\"param error\"}";
    }

    @JavascriptInterface
    public boolean checkPermission(String permission){
        return mh5.checkPermission(permission);
    }

    @JavascriptInterface
    public boolean doPermission(String permission){
        return mh5.doPermission(permission);
    }

    @JavascriptInterface
    public void writeFile(String path, String b64){
        HSFile.writeFile(path,b64);
    }

    @JavascriptInterface
    public boolean checkFile(String path){
        return HSFile.checkFile(path);
    }

    @JavascriptInterface
    public String getAppPath(){
        return HSFile.getAppPath(mctx);
    }

    @JavascriptInterface
    public String getPhotoPath(){
        return HSFile.getPhotoPath();
    }

    @JavascriptInterface
    public void makePath(String path){
        HSFile.makePath(path);
    }

    @JavascriptInterface
    public void updatePhoto(){
        H5WebView.mainActive.updatePhoto();
    }

    @JavascriptInterface
    public String enumFiles(String path, String endString){
        return HSFile.enumFiles(path, endString);
    }

    @JavascriptInterface
    public void setWebViewBackGroundColor(String color){
        H5WebView.setWebViewBackGroundColor(color);
    }

    @JavascriptInterface
    public int MP4MixerCreate(){
        Log.i("MP4Mixer","MP4MixerCreate");
        return Native.MP4Mixer.create();
    }

    @JavascriptInterface
    public void MP4MixerSetFilePath(int id, String path){
        Log.i("MP4Mixer","MP4MixerSetFilePath("+id+") : " + path);
        Native.MP4Mixer.setPath(id,path);
    }

    @JavascriptInterface
    public void MP4MixerClose(int id){
        Log.i("MP4Mixer","MP4MixerClose");
        Native.MP4Mixer.close(id);
    }

    @JavascriptInterface
    public int MP4MixerConvert(int id){
        Log.i("MP4Mixer","MP4MixerConvert");
        return Native.MP4Mixer.convert(id);
    }

    @JavascriptInterface
    public int MP4MixerAddFrame(int id, byte type, byte channel , byte[] frame, int frameLen){
        return Native.MP4Mixer.add(id, type, channel, frame, frameLen);
    }

    @JavascriptInterface
    public int HSVoipCreate(){
        Log.i("HSVoip","HSVoipCreate");
        return HSVoip.create();
    }

    @JavascriptInterface
    public void HSVoipClose(int id){
        Log.i("HSVoip","HSVoipClose="+id);
        HSVoip.destroy(id);
    }

    @JavascriptInterface
    public void HSVoipMicEnable(int id, int enable){
        Log.i("HSVoip","HSVoipMicEnable="+enable);
        HSVoip.microphoneEnable(id,enable);
    }

    @JavascriptInterface
    public void HSVoipPlay(int id, byte[] adpcm){
        HSVoip.play(id,adpcm);
    }

    @JavascriptInterface
    public String HSVoipReadAdpcm(int id, int len){
        return HSVoip.readAdpcm(id, len);
    }
    @JavascriptInterface
    public String HSVoipReadAdpcmAsync(int id, String callback){
        return HSVoip.readAdpcmAsync(id, callback);
    }
    @JavascriptInterface
    public void playMediaFile(String fileName){

        // Posted to H5WebView's handler, so the media call runs on that handler's thread and this
        // method returns before it starts.
        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.playMediaFile(fileName);
            }
        });
    }

    @JavascriptInterface
    public void avCodecCapturePhoto(int id, String callback){
        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.capturePhoto(id, callback);
            }
        });
    }

    @JavascriptInterface
    public int avCodecCreate(int x, int y, int w, int h){
        // Returns the slot id at once, 0 when the table is full; the video view is added later on
        // H5WebView's handler with the requested height plus 2.
        int codecId = Native.AVDecoder.create();

        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.addVideoView(codecId,x,y,w,h+2);
            }
        });

        return codecId;
    }

    @JavascriptInterface
    public void avCodecSetPos(int id, int x, int y, int w, int h){
    }

    @JavascriptInterface
    public void avCodecSetRotation(int id, int x, int y, int w, int h, int rot){
        H5WebView.setRotationVideoViewToMsg(id,x, y, w, h, rot+2);
    }

    @JavascriptInterface
    public void avCodecClose(int id){
        // Posted to mHandler like avCodecDecoder, so a close queued after decode calls runs after
        // them, and the slot is freed before the video view removal is requested.
        singleton.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Native.AVDecoder.close(id);
                H5WebView.removeVideoViewToMsg(id);
            }
        });
    }

    @JavascriptInterface
    public void avCodecDecoder(int id, byte[] data){
        // The data array is captured and decoded later on mHandler's thread, where the bitmap
        // update also happens; this method returns before decoding.
        singleton.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Native.AVDecoder.decoder(id, data);
            }
        });
    }

    @JavascriptInterface
    public int openCamera(int camId, int req_w, int req_h, String cb){

        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.openCamera(camId,req_w,req_h,cb);
            }
        });
        // Returns 0 at once; the camera is opened later on H5WebView's handler with the callback
        // name passed through.
        return 0;
    }

    @JavascriptInterface
    public void captureCamera(int maxWidth, int maxLen){
        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.captureCamera(maxWidth,maxLen);
            }
        });
    }

    @JavascriptInterface
    public void closeCamera(){
        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.closeCamera();
            }
        });
    }

    /**
     * Reports a frame size to the page's H264Decoder.onSize as decoder id, width and height.
     */
    public static void h264DecoderOnSize(H264HWDecoder decoder, int w, int h){
        long obj_id = decoder.objID;
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                singleton.mWebView.evaluateJavascript("javascript:H264Decoder.onSize(" + obj_id + ","+w+","+h+")",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
            }
        });
    }

    public static void h264DecoderOnYUV420(H264HWDecoder decoder, byte[] YUV420){
        long obj_id = decoder.objID;
        // The frame is encoded to Base64 on the calling thread before posting, so the runnable
        // only carries the text.
        String dstr = Base64.encode(YUV420);
        getInstance().mHandler.post(new Runnable() {
            @Override
            public void run() {
                singleton.mWebView.evaluateJavascript("javascript:H264Decoder.onYUV420(" + obj_id + ",'"+dstr+"')",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
            }
        });
    }

    /**
     * Counter for H264 decoder ids; it is incremented before use, so the first id is 8801 and ids
     * are not reused.
     */
    private static long objId = 8800;
    /**
     * Live H264HWDecoder objects by id; every access in this class holds this map's lock.
     */
    private static HashMap<Long,Object> objMap = new HashMap<>();

    @JavascriptInterface
    public void h264DecoderPushFrame(long decoderId, byte[] h264, boolean keyFrame){
        synchronized (objMap) {
            H264HWDecoder decoder = (H264HWDecoder)objMap.get(decoderId);
            if(decoder != null) {
                // Pushes the whole array from offset 0; an unknown or destroyed id is ignored.
                decoder.pushFrame(0,h264,0,h264.length,keyFrame);
            }
        }
    }

    @JavascriptInterface
    public long h264DecoderCreate(){
        synchronized (objMap) {
            objId++;
            // The same id is handed to the decoder and returned to the page.
            H264HWDecoder decoder = new H264HWDecoder(objId);
            objMap.put(objId,decoder);
            Log.e("h264","h264DecoderCreate:"+objId);
            return objId;
        }
    }

    @JavascriptInterface
    public void h264DecoderDestroy(long decoderId){
        synchronized (objMap){
            H264HWDecoder decoder = (H264HWDecoder)objMap.get(decoderId);
            if(decoder != null) {
                // destroy and removal happen under the lock that pushFrame also takes, so a push
                // for this id either runs before destroy or finds no decoder.
                decoder.destroy();
                objMap.remove(decoderId);
                Log.e("h264","h264DecoderDestroy:"+decoderId);
            }
        }
    }
}
