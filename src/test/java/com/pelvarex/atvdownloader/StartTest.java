/*
 * Starts MainActivity through onCreate only, without PageTestBase or its recording shadow, and
 * checks what onCreate alone must set up. That covers the player and web views from the layout,
 * JavaScript and DOM storage, the "Android" bridge, the first page loaded, and the keep-screen-on
 * window flag.
 */
package com.pelvarex.atvdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsThePageWithTheBridgeAndThePlayerView() {
        // Only create() runs, so everything checked below must come from onCreate itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);

        assertNotNull(activity.findViewById(R.id.player_view));
        assertTrue(activity.findViewById(R.id.player_view) instanceof PlayerView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(shadow.getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);
        assertEquals("https://tv.vendor.example/atv/2.5.15/", shadow.getLastLoadedUrl());
        // The flag is tested as a bit, because the window's flags hold other bits too.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
