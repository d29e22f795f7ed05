/*
 * Robolectric tests of the Load launcher activity. The splash hands over to H5WebView after a
 * short delay, and only on the first launch in the process. Its location checks follow whether the
 * GPS or the network provider is enabled.
 */
package www.glinkwin.com.glink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import www.vscomm.net.webview.H5WebView;
import www.vscomm.net.webview.Page;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {

    @Test
    public void launchOpensThePageAfterTheSplashAndASecondLaunchFinishesAtOnce() {
        // Resets the static flag so that this launch counts as the first, whatever earlier tests
        // ran.
        Page.setStatic(Load.class, "loaded", false);
        Load first = Robolectric.buildActivity(Load.class).setup().get();
        assertFalse(first.isFinishing());
        // Advances the main looper's clock by 50 ms so that the delayed start of H5WebView runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(H5WebView.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // With the flag now set, a second launch finishes during setup and starts nothing, even
        // after 100 ms.
        Load second = Robolectric.buildActivity(Load.class).setup().get();
        assertTrue(second.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void locationChecksFollowTheProviders() {
        Load load = Robolectric.buildActivity(Load.class).get();
        ShadowLocationManager lm = shadowOf((LocationManager) load.getSystemService(LocationManager.class));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(Load.isLocationEnable(load));
        // With both providers off, the instance check still answers true and opens the
        // location-source settings screen for a result.
        assertTrue(load.isLocationEnabled());
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(load).getNextStartedActivityForResult().intent.getAction());
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // One enabled provider is enough for the static check.
        assertTrue(Load.isLocationEnable(load));
    }
}
