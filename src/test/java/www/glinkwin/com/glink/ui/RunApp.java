/*
 * Drives the app like a launch on a phone under Robolectric and prints what each screen shows
 * instead of asserting: the splash's texts, the activity started after 50 ms, and the page URL and
 * bridge class of H5WebView. describe and find walk the view tree down from a window's decor view.
 */
package www.glinkwin.com.glink.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.webview.H5WebView;

/**
 * The start (not a test): runs the app as a phone would, under Robolectric, and prints the screens.
 * mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        Load load = Robolectric.buildActivity(Load.class).setup().get();
        System.out.println("Load (splash) shows: " + describe(load.getWindow().getDecorView()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(load).getNextStartedActivity();
        System.out.println("after 50 ms it starts " + next.getComponent().getClassName() + " and finishes: " + load.isFinishing());
        // The intent that Load started is passed on, so H5WebView is built the way that launch
        // would build it.
        H5WebView page = Robolectric.buildActivity(H5WebView.class, next).setup().get();
        WebView web = find(page.getWindow().getDecorView());
        System.out.println("H5WebView shows the page " + shadowOf(web).getLastLoadedUrl()
                + " with the bridge " + H5WebView.BRIDGE_NAME + " = "
                + shadowOf(web).getJavascriptInterface(H5WebView.BRIDGE_NAME).getClass().getName());
    }

    /**
     * Returns a TextView's text, or the non-empty descriptions of a group's children joined by
     * commas; other views and groups with nothing to show give an empty string.
     */
    private static String describe(View v) {
        if (v instanceof TextView) {
            return "text \"" + ((TextView) v).getText() + "\"";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String d = describe(((ViewGroup) v).getChildAt(i));
                if (!d.isEmpty()) {
                    sb.append(sb.length() > 0 ? ", " : "").append(d);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Depth-first search that returns the first WebView in child order, or null when there is
     * none.
     */
    private static WebView find(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = find(((ViewGroup) v).getChildAt(i));
            if (w != null) {
                return w;
            }
        }
        return null;
    }
}
