package com.pelvarex.atvdownloader;

import android.webkit.WebView;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.EventLogger;

import org.json.JSONObject;

/**
 * Forwards every ExoPlayer debug line to player.log in the page loaded in the given WebView.
 */
public class EventLoggerSuper extends EventLogger {


    final WebView webView;

    public EventLoggerSuper(MappingTrackSelector trackSelector , WebView mWebView) {
        super(trackSelector);
        webView = mWebView;
    }

    @Override
    protected void logd(String msg) {

        // Quote the message as a JS string literal so it cannot break out of the call
        webView.loadUrl("javascript:player.log(" + JSONObject.quote(msg) + ");");
    }

}
