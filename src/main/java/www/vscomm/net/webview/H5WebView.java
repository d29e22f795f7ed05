/*
 * Hosts the app's single screen: a WebView that loads the bundled page with HSOSApi exposed to its
 * script, inside a FrameLayout that also stacks the ImageViews decoded video is drawn into and a
 * player for recorded files, plus an offscreen phone-camera preview. The static mainActive and
 * mHandler let code on any thread reach the current instance. The static helpers post their view
 * changes to the main looper. Instance methods such as addVideoView and capturePhoto touch views
 * directly, so they belong on the main thread. onCreate must run before any helper, since the
 * helpers read mainActive and its mWebView.
 */
package www.vscomm.net.webview;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

import www.vscomm.net.file.HSFile;

/**
 * The app's one screen: the page in a WebView with HSOSApi registered on it, and above the page the
 * video views that the decoders draw into and the player for recorded files.
 */
public class H5WebView extends Activity {
    private static final String TAG = "H5WebView";
    /** The name the page calls the bridge by; the page's own HSOSApi object receives the messages. */
    public static final String BRIDGE_NAME = "HSOSNative";
    public static final String PAGE_URL = "file:///android_asset/index.html";

    /**
     * Set in onCreate and read by the static helpers and by JavaScriptMethod; it is null until the
     * first onCreate, and each newer instance replaces it.
     */
    public static H5WebView mainActive;
    /**
     * Bound to the main looper so that posted Runnables run where views may be changed, whatever
     * thread posts them.
     */
    public static Handler mHandler = new Handler(Looper.getMainLooper());

    WebView mWebView;
    private FrameLayout mRoot;
    /**
     * Keyed by the id the caller chooses; adding the same id twice replaces the map entry, but the
     * earlier ImageView stays in mRoot.
     */
    private final HashMap<Integer, ImageView> videoViews = new HashMap<>();

    private Camera mCamera;
    /**
     * The page function that captureCamera answers; it is set only after openCamera has started
     * the preview.
     */
    private String mCameraCallback;
    /**
     * The newest NV21 frame from the preview callback, overwritten on every frame and cleared by
     * closeCamera.
     */
    private byte[] mPreviewFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActive = this;
        mRoot = new FrameLayout(this);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        // The bridge object from HSOSApi.load is registered before loadUrl, so the page's script
        // finds BRIDGE_NAME from its first run.
        mWebView.addJavascriptInterface(HSOSApi.load(this, mWebView, this), BRIDGE_NAME);
        mRoot.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mRoot);
        mWebView.loadUrl(PAGE_URL);
    }

    @Override
    protected void onDestroy() {
        // Releases the phone camera so it is not held once the screen is gone.
        closeCamera();
        super.onDestroy();
    }

    public boolean checkPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permission when it is missing; true when it is already granted. */
    public boolean doPermission(String permission) {
        if (checkPermission(permission)) {
            return true;
        }
        // Request code 100 is the only one used here; the user's answer comes later, so false
        // means only that the request was made.
        requestPermissions(new String[]{permission}, 100);
        return false;
    }

    /** Hands the photo folder's files to the media scanner, so the gallery shows them. */
    public void updatePhoto() {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // scanned.
        File[] files = new File(HSFile.getPhotoPath()).listFiles();
        if (files == null) {
            return;
        }
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
        }
        // Every file in the folder is rescanned on each call, not only new ones.
        MediaScannerConnection.scanFile(this, paths, null, null);
    }

    public static void setWebViewBackGroundColor(String color) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Color.parseColor accepts forms such as #RRGGBB; an empty or unknown string
                    // throws one of the two caught exceptions, and the colour is left as it was.
                    mainActive.mWebView.setBackgroundColor(Color.parseColor(color));
                } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                    Log.e(TAG, "color " + color);
                }
            }
        });
    }

    /** Plays a recorded file over the page; the player goes away when the file ends. */
    public void playMediaFile(String fileName) {
        VideoView player = new VideoView(this);
        // The completion listener takes the player out of mRoot, so a player that has finished
        // does not stay over the page.
        player.setOnCompletionListener(mp -> mRoot.removeView(player));
        mRoot.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        player.setVideoPath(fileName);
        player.start();
    }

    /** Saves the picture in video view id as a JPEG in the photo folder and tells the page where. */
    public void capturePhoto(int id, String callback) {
        ImageView view = videoViews.get(id);
        // The answer for a missing view, a view with no bitmap yet, or a failed write.
        String answer = "{\"errno\":-1}";
        if (view != null && view.getDrawable() instanceof BitmapDrawable) {
            File file = new File(HSFile.getPhotoPath(), System.currentTimeMillis() + ".jpg");
            // Makes the photo folder on first use; if it cannot be made, opening the stream fails
            // and the error answer is sent.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                ((BitmapDrawable) view.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
                // errno 0 and the absolute path are set only after compress has written the
                // stream; try-with-resources closes it either way.
                answer = new JSONObject().put("errno", 0).put("path", file.getAbsolutePath()).toString();
            } catch (Exception e) {
                Log.e(TAG, "capturePhoto " + e);
            }
        }
        // Reached on every path, so the page's callback runs exactly once per call.
        JavaScriptMethod.jsCallback(callback, answer);
    }

    /**
     * Places the view by its top and left margins inside mRoot, with the size in pixels.
     */
    private void placeVideoView(ImageView view, int x, int y, int w, int h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
    }

    public void addVideoView(int id, int x, int y, int w, int h) {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setBackgroundColor(Color.BLACK);
        placeVideoView(view, x, y, w, h);
        // Added after the WebView, so the FrameLayout draws the video over the page.
        mRoot.addView(view);
        videoViews.put(id, view);
    }

    /**
     * Runs on the main thread through mHandler; an unknown id is ignored, and rot goes to
     * setRotation as degrees.
     */
    public static void setRotationVideoViewToMsg(int id, int x, int y, int w, int h, int rot) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageView view = mainActive.videoViews.get(id);
                if (view != null) {
                    mainActive.placeVideoView(view, x, y, w, h);
                    view.setRotation(rot);
                }
            }
        });
    }

    public static void removeVideoViewToMsg(int id) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // remove both forgets the id and returns its view, so a second call for the same
                // id finds nothing and does nothing.
                ImageView view = mainActive.videoViews.remove(id);
                if (view != null) {
                    mainActive.mRoot.removeView(view);
                }
            }
        });
    }

    /** Shows a decoded picture in video view id; called on the main thread. */
    public static void videoImageUpdate(int id, Bitmap bitmap) {
        // Unlike the other static helpers this one does not post; an id with no view drops the
        // picture.
        ImageView view = mainActive.videoViews.get(id);
        if (view != null) {
            view.setImageBitmap(bitmap);
            view.invalidate();
        }
    }

    /** Opens the phone's camera at the preview size nearest w x h; captureCamera sends cb a frame. */
    public void openCamera(int camId, int w, int h, String cb) {
        // Releases any camera opened earlier, so at most one is held.
        closeCamera();
        try {
            mCamera = Camera.open(camId);
            Camera.Parameters p = mCamera.getParameters();
            Camera.Size best = null;
            for (Camera.Size s : p.getSupportedPreviewSizes()) {
                // Picks the supported size with the smallest sum of width and height differences
                // and keeps the first on ties: for 640x480, 640x360 (sum 120) wins over 800x600
                // (sum 280).
                if (best == null || Math.abs(s.width - w) + Math.abs(s.height - h) < Math.abs(best.width - w) + Math.abs(best.height - h)) {
                    best = s;
                }
            }
            if (best != null) {
                p.setPreviewSize(best.width, best.height);
            }
            // NV21 is the layout that nv21ToBitmap decodes.
            p.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(p);
            // An offscreen SurfaceTexture serves as the preview target, so frames arrive without
            // any visible view.
            mCamera.setPreviewTexture(new SurfaceTexture(0));
            // Called for every preview frame, and only the latest buffer is kept.
            mCamera.setPreviewCallback((data, camera) -> mPreviewFrame = data);
            mCamera.startPreview();
            // Set only after the preview has started; if opening fails, mCamera is null and
            // captureCamera returns early.
            mCameraCallback = cb;
        } catch (Exception e) {
            Log.e(TAG, "openCamera " + e);
            closeCamera();
            // The failure reaches the page through the same callback that frames would use.
            JavaScriptMethod.jsCallback(cb, "{\"errno\":-1}");
        }
    }

    /**
     * Sends the camera callback the newest preview frame as Base64 JPEG, at most maxWidth wide and,
     * as far as the quality steps allow, at most maxLen bytes.
     */
    public void captureCamera(int maxWidth, int maxLen) {
        // Nothing is sent before the first frame arrives, so an early call gets no answer at all.
        if (mCamera == null || mPreviewFrame == null) {
            return;
        }
        // The frame's size comes from the camera parameters, because the buffer alone does not
        // carry it.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        Bitmap bitmap = nv21ToBitmap(mPreviewFrame, size.width, size.height);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        if (bitmap.getWidth() > maxWidth) {
            // The height scales by the same ratio with integer division: a 640x480 frame with
            // maxWidth 320 becomes 320x240.
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
        }
        // Quality drops by 10 until the JPEG fits maxLen. After the try at 10, quality becomes 0
        // and the loop stops, so at most nine tries are made and the last one may still exceed
        // maxLen.
        int quality = 90;
        do {
            jpeg.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            quality -= 10;
        } while (jpeg.size() > maxLen && quality > 0);
        // Base64 without line breaks keeps the data on one line inside the quoted JSON string.
        JavaScriptMethod.jsCallback(mCameraCallback, "{\"errno\":0,\"w\":" + bitmap.getWidth() + ",\"h\":" + bitmap.getHeight()
                + ",\"data\":\"" + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) + "\"}");
    }

    /**
     * Converts NV21, a full-size Y plane followed by interleaved V and U at half resolution both
     * ways, to ARGB with the full-range BT.601 coefficients, in one pass over every pixel.
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int w, int h) {
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each 2x2 block shares one V,U pair: for a 4x4 frame, pixel (3,1) reads V at 16 +
                // 0 + 2 = 18 and U at 19.
                int uv = w * h + (y >> 1) * w + (x & ~1);
                // Subtracting 128 centres the chroma; a grey frame with every byte 128 gives u = v
                // = 0 and r = g = b = luma.
                float luma = nv21[y * w + x] & 0xff, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * w + x] = Color.rgb(clamp(luma + 1.402f * v), clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float c) {
        // Rounds to the nearest integer and pins the result into 0..255, since the sums can fall
        // outside that range.
        return Math.max(0, Math.min(255, Math.round(c)));
    }

    public void closeCamera() {
        if (mCamera != null) {
            // The callback is cleared first so that no further frame is stored once the camera is
            // released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Cleared even when no camera was open, so captureCamera cannot send an old frame after a
        // reopen.
        mPreviewFrame = null;
    }
}
