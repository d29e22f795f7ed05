package www.vscomm.net.webview;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/** Test helper: H5WebView started as the app starts it, and what the page was last told. */
public class Page {
    public final H5WebView activity;
    public final HSOSApi api;

    private Page(H5WebView activity) {
        this.activity = activity;
        this.api = (HSOSApi) shadowOf(activity.mWebView).getJavascriptInterface(H5WebView.BRIDGE_NAME);
    }

    /** A new H5WebView; the bridge singleton of an earlier test is dropped first. */
    public static Page open() {
        setStatic(HSOSApi.class, "singleton", null);
        return new Page(Robolectric.buildActivity(H5WebView.class).setup().get());
    }

    /** The field name declared by cls, made accessible. */
    private static Field field(Class<?> cls, String name) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(Class<?> cls, Object obj, String name) {
        try {
            return field(cls, name).get(obj);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setStatic(Class<?> cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of that type over the page (the page's root holds the WebView and them). */
    public <T extends View> T child(Class<T> type) {
        ViewGroup root = (ViewGroup) activity.mWebView.getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) return type.cast(root.getChildAt(i));
        }
        return null;
    }

    /** The argument text of a page call "javascript:function(...)". */
    public static String args(String js) {
        return js.substring(js.indexOf('(') + 1, js.length() - 1);
    }

    public String lastJs() {
        idle();
        return shadowOf(activity.mWebView).getLastEvaluatedJavascript();
    }

    /** Runs the main looper until the page's last call starts with prefix (up to 5 s), and returns it. */
    public String await(String prefix) {
        long end = System.currentTimeMillis() + 5000;
        String js = lastJs();
        while ((js == null || !js.startsWith(prefix)) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            js = lastJs();
        }
        return js;
    }
}
