package www.vscomm.net.webview;

import org.json.JSONObject;

/**
 * Calls into the page from any thread; the calls run on the main thread.
 */
public class JavaScriptMethod {

    /** Calls the page function named function with json, a JSON value, as its argument. */
    public static void jsCallback(String function, String json) {
        H5WebView.mHandler.post(new Runnable() {
            @Override
            public void run() {
                H5WebView.mainActive.mWebView.evaluateJavascript("javascript:" + function + "(" + json + ")", null);
            }
        });
    }

    /** Hands an event to the page's HSOSApi.message. */
    public static void onNotify(JSONObject json) {
        HSOSApi.postMessage(json);
    }
}
