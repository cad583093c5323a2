/*
 * Hosts a web app in a full-screen WebView and lets its scripts reach native features through a
 * bridge object registered under the name "Android". onCreate configures the WebView, loads the
 * start URL and routes failed page loads to handleError, which blanks the page and shows a dialog
 * whose only button exits the process. Bridge methods are called on a WebView background thread,
 * so those that touch the WebView or build the player post that work with runOnUiThread. Most
 * results go back to the page by loading "javascript:" URLs that call page functions. Playback
 * goes through the single fxmPlayer field, and the static appVisible flag, set in onResume and
 * cleared in onPause, decides whether play requests from the page are obeyed.
 */
package com.pelvarex.atvdownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.IntentCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pelvarex.atvdownloader.player.FxmPlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance; play() from the page is ignored while it is
     * false, which keeps a paused activity from restarting playback.
     */
    public static boolean appVisible = true;
    /**
     * Null until the page calls initExo, replaced on each initExo call, and null-checked by
     * onPause and by every bridge method that uses it.
     */
    public FxmPlayer fxmPlayer;

    private WebView mWebView;
    /**
     * Set once in the WebAppInterface constructor and passed to each FxmPlayer that initExo
     * builds, so every player reports to the same page callbacks.
     */
    private Player.EventListener playerEventListener;

    private final String BASE_URL = "https://tv.vendor.example/atv/2.5.15/";

    /**
     * Shows a toast, starts the activity picked by a launcher-category main selector intent, then
     * ends the process with System.exit(0). FLAG_ACTIVITY_NEW_TASK is required because the start
     * goes through the application context rather than an activity.
     */
    public static void restart(Context context)
    {
        Toast.makeText(context.getApplicationContext(), "RESTART", Toast.LENGTH_LONG).show();
        Intent mStartActivity = IntentCompat.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(mStartActivity);
        System.exit(0);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(
        Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);

        Log.i("create", "url > " + BASE_URL);

        setContentView(R.layout.activity_main);

        // Stops the screen from dimming or sleeping while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mWebView = findViewById(R.id.webview);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                Uri uri = Uri.parse(failingUrl);
                MainActivity.this.handleError(webView, errorCode, description, uri);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
           {
                // Failures of subresources such as images, scripts or frames are ignored; only a
                // failed top-level page load reaches the error dialog.
                if (request.isForMainFrame()) {
                    handleError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl());
                }
            }


        });

        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                MainActivity.this.finish();
                System.exit(0);
            }
        });

        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        // Lets page media start without a tap, so playback started by a script is not blocked.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        // Cache and database files are kept under the app's private files directory.
        webSettings.setAppCachePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");

        Log.i("WebViewActivity", "UA: " + webSettings.getUserAgentString());

        // Scales the page from the screen height; see getInitialScale.
        mWebView.setInitialScale(getInitialScale());
        mWebView.setPadding(0, 0, 0, 0);
        // Exposes the bridge to page scripts as window.Android; it is registered before loadUrl so
        // the first page already sees it.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        Log.i("WebViewActivity", "Opening URL >> " + BASE_URL);

        // Network failures arrive later through the WebViewClient, so this catch only covers
        // exceptions thrown synchronously by loadUrl; it passes code 404, which differs from
        // ERROR_UNKNOWN, so the dialog is shown.
        try {
            mWebView.loadUrl(BASE_URL);
        } catch (Exception e)  {
            handleError(mWebView, 404, "error loading", Uri.parse("failingUrl"));
        }
        // Passing true clears the disk cache files as well as the in-memory cache.
        mWebView.clearCache(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an HTTPS page load some insecure subresources under the platform's
            // compatibility rules; the setting exists from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // cancel any notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Cancels every notification posted by this app.
        notificationManager.cancelAll();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Failures reported as ERROR_UNKNOWN are ignored. Any other code stops the load, switches
     * mWebView to about:blank so the failing page stops running, and shows a dialog saying the
     * network connection was interrupted; its only button finishes the activity and exits the
     * process.
     */
    private void handleError(WebView webView, int errorCode, String description, Uri failingUrl)
    {
        if (errorCode != WebViewClient.ERROR_UNKNOWN) {
            try {
                MainActivity.this.mWebView.stopLoading();
            } catch (Exception ignored) {
            }

            MainActivity.this.mWebView.loadUrl("about:blank");

            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setIcon(R.drawable.purtv);
            alertDialog.setTitle("Error");
            // Back cannot dismiss the dialog, so its button is the only way out of it.
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Die Netzwerkverbindung wurde unterbrochen. Bitte prüfen sie ihre Internetverbindung.");
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "App Schließen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                    System.exit(0);
                    return;
                }
            });
            alertDialog.show();
        }
    }

    /**
     * restarts the app
     */
    private void restart()
    {
        // Same steps as the static restart(Context), using this activity's application context.
        Toast.makeText(getApplicationContext(), "RESTART", Toast.LENGTH_LONG).show();
        Intent mStartActivity = IntentCompat.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(mStartActivity);
        System.exit(0);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page's global handleBack(); super is not called, so Back never
        // closes the activity by itself, and the page must call close() to exit.
        mWebView.loadUrl("javascript:handleBack();");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("GOINGBACK", "ONRESUME");

        // cancel any notifications
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
        // Marked visible again before the page is told via windowFocus(), so a play() sent in
        // response is obeyed.
        appVisible = true;
        mWebView.loadUrl("javascript:windowFocus();");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Pause", "Pause was invoked");
        // onPause already runs on the UI thread, where runOnUiThread runs the task at once, so the
        // player is stopped before appVisible is cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(fxmPlayer != null)
                {
                    fxmPlayer.stop();
                }
            }
        });

        appVisible = false;
    }

    /**
     * Helper to calculate the initial WebView scale from the screen height
     * @return scale in percent, relative to a 1080 pixel high page
     */
    private int getInitialScale() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return 150;
        }
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        // For example 720 pixels gives 720 / 1080 * 100 = 66.67, truncated to 66; 2160 pixels
        // gives 200; a missing window manager falls back to 150.
        return (int) (metrics.heightPixels / 1080d * 100);
    }

    // Following methods are the javascript "native" bridges
    public class WebAppInterface {
        /**
         * The activity that created the bridge; initExo casts it to Activity, so it must be one.
         */
        Context mContext;
        /**
         * Created on the first apiGet call and reused for later requests.
         */
        RequestQueue queue;

        /** Instantiate the interface and set the context. */
        WebAppInterface(Context c) {
            mContext = c;
            // Assigns the activity's listener, so it exists before any player is built;
            // constructing a second bridge would replace it.
            playerEventListener = new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:+playWhenReady:" + playWhenReady);
                    Log.d("FXM EVENT!!!", Integer.toString(playbackState));
                    String loadUrl = null;
                    switch (playbackState) {
                        case Player.STATE_IDLE:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:IDLE");
                            loadUrl = "javascript:player.playerIdle();";
                            break;
                        case Player.STATE_BUFFERING:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:buffering");
                            loadUrl = "javascript:player.playerBuffering();";
                            break;
                        case Player.STATE_READY:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:ready");
                            loadUrl = "javascript:player.playerReady();";
                            break;
                        case Player.STATE_ENDED:
                            Log.d("FXMPLAYER EVENT", "onPlayerStateChanged:ended");
                            loadUrl = "javascript:player.playerEnded();";
                            break;
                    }
                    // Any state outside the four cases produces no page call.
                    if (loadUrl != null) {
                        String finalLoadUrl = loadUrl;
                        MainActivity.this.runOnUiThread(() -> {
                            mWebView.loadUrl(finalLoadUrl);
                        });
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Stays null for error types without a case; String.valueOf then turns it into
                    // the text "null", and JSONObject.quote escapes any message into a valid JS
                    // string literal.
                    String errorStr = null;
                    switch (error.type) {
                        case ExoPlaybackException.TYPE_REMOTE:
                            errorStr = "TYPE_REMOTE";
                            Log.e("FXMPLAYER EVENT", "TYPE_REMOTE: " + errorStr);
                            break;
                        case ExoPlaybackException.TYPE_RENDERER:
                            errorStr = error.getRendererException().getMessage();
                            Log.e("FXMPLAYER EVENT", "TYPE_RENDERER: " + errorStr);
                            break;
                        case ExoPlaybackException.TYPE_SOURCE:
                            errorStr = error.getSourceException().getMessage();
                            Log.e("FXMPLAYER EVENT", "TYPE_SOURCE: " + errorStr);
                            break;

                        case ExoPlaybackException.TYPE_UNEXPECTED:
                            errorStr = error.getUnexpectedException().getMessage();
                            Log.e("FXMPLAYER EVENT", "TYPE_UNEXPECTED: " + errorStr);
                            break;
                    }
                    String finalErrorStr = errorStr;
                    MainActivity.this.runOnUiThread(() -> {
                        mWebView.loadUrl("javascript:player.playerError(" + JSONObject.quote(String.valueOf(finalErrorStr)) + ");");
                    });

                }
            };
        }

        @JavascriptInterface
        public void getAndroidId() {
            // The value goes back asynchronously through the page's getAndroidID function; this
            // method itself returns nothing.
            String android_id = Settings.Secure.getString(MainActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);

            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    mWebView.loadUrl("javascript:getAndroidID('" + android_id + "');");
                }
            });
        }

        @JavascriptInterface
        public void getMAC() {
            // The address from PelvarexUtils is passed back through the page's returnMac function.
            String mac = PelvarexUtils.getDeviceMacAddress(mContext);

            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                     mWebView.loadUrl("javascript:returnMac('" + mac + "');");
                }
            });
        }

        @JavascriptInterface
        public void initExo(final String streamurl, final String type, final String licenseUrl) {
            Log.d("FxmPlayer", streamurl);
            Log.d("FxmPlayer type", type);
            Log.d("FxmPlayer licenseUrl", licenseUrl);

            runOnUiThread(() -> {
                if(fxmPlayer != null) {
                    fxmPlayer.release();
                }
            });
            runOnUiThread(() -> {
                fxmPlayer = new FxmPlayer(type, streamurl, (Activity) mContext, findViewById(R.id.player_view), licenseUrl, playerEventListener, mWebView);
            });

        }

        @JavascriptInterface
        public void pause() {
            Log.d("FxmPlayer ", "pause");
            if (fxmPlayer != null)
                fxmPlayer.pause();
        }

        @JavascriptInterface
        public void loadUrl(String url) {
            // Web pages only: a file: or content: page would get the bridge and the app's file access.
            if (!URLUtil.isNetworkUrl(url)) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("RELOAD", "RELOADING");
                    try {
                        mWebView.reload();
                    } catch (Exception e) {
                        MainActivity.this.handleError(mWebView, 404, "error reloading", Uri.parse("failingUrl"));
                    }
                }
            });
        }

        @JavascriptInterface
        public void play() {
            Log.d("FxmPlayer ", "play");
            // Play requests are dropped while the activity is paused or when no player exists yet.
            if(MainActivity.appVisible && fxmPlayer != null)
                fxmPlayer.play();
        }

        @JavascriptInterface
        public void seekTo(final long time) {
            Log.d("FxmPlayer ", "seekto");
            // The page works in seconds and the player in milliseconds, so seekTo(90) seeks to
            // 90000.
            long timeToSeek = time * 1000;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fxmPlayer != null)
                        fxmPlayer.seekTo(timeToSeek);
                }
            });
        }

        @JavascriptInterface
        public long getCurrentTime() {
            // Milliseconds are truncated to whole seconds, for example 125400 becomes 125; the
            // value is both returned and pushed to player.setCurrentTime as a string.
            final long currentTime = fxmPlayer == null ? 0 : fxmPlayer.getCurrentTime() / 1000;
            Log.d("FxmPlayer ", "getcurrenttime");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:player.setCurrentTime('" + currentTime+"');");
                }
            });
            return currentTime;
        }

        @JavascriptInterface
        public long getDuration() {
            // Same conversion as getCurrentTime, with 0 when no player exists, pushed to
            // player.setDuration.
            final long duration = fxmPlayer == null ? 0 : fxmPlayer.getDuration() / 1000;
            Log.d("FxmPlayer ", "getduration");
            Log.d("FxmPlayer ", Long.toString(duration));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:player.setDuration('" + duration + "');");
                }
            });
            return duration;
        }

        @JavascriptInterface
        public int getState() {
            Log.d("FxmPlayer ", "getState");
            // Reports STATE_IDLE when no player has been created.
            return fxmPlayer == null ? Player.STATE_IDLE : fxmPlayer.getState();
        }

        @JavascriptInterface
        public void stop() {
            Log.d("FxmPlayer ", "Stop");
            if (fxmPlayer != null)
                fxmPlayer.stop();
        }

        @JavascriptInterface
        public void log(String msg) {
            Log.d("FxmLog ", msg);
        }

        @JavascriptInterface
        public void release() {
            // Only stops playback; the instance stays in fxmPlayer until a later initExo releases
            // it.
            Log.d("FxmPlayer", "release");
            if (fxmPlayer != null)
                fxmPlayer.stop();
        }

        @JavascriptInterface
        public void log(String tag, String message, String type) {
            // Short and long forms map to the same level, for example "w" and "warning" both log a
            // warning; any unlisted type logs at info.
            switch(type) {
                case "d":
                case "debug":
                    Log.d(tag, message);
                    break;
                case "e":
                case "error":
                    Log.e(tag, message);
                    break;
                case "w":
                case "warning":
                    Log.w(tag, message);
                    break;
                case "v":
                case "verbose":
                    Log.v(tag, message);
                    break;
                case "wtf":
                    Log.wtf(tag, message);
                    break;
                case "i":
                case "info":
                default:
                    Log.i(tag, message);
                    break;
            }
        }

        @JavascriptInterface
        public void close() {
            // Finishes the activity and then ends the process, as the dialog button and
            // onCloseWindow do.
            MainActivity.this.finish();
            System.exit(0);
        }

        @JavascriptInterface
        public void apiGet(final String url, final String jsonHeaders) {

            if (queue == null) {
                queue = Volley.newRequestQueue(mContext);
            }
            Log.d("[API]", "Making GET Request to " + url);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(final String response) {
                    Log.d("[API]", "GET Response " + response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             // quoted as a JS string literal so the response cannot break out of the call
                             mWebView.loadUrl("javascript:apiGetResponse(" + JSONObject.quote(response) + ");");
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(final VolleyError error) {
                    // The error text is quoted the same way as the response, so it reaches the
                    // page as one string argument.
                    Log.d("ERROR", "error => "+error.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.loadUrl("javascript:apiGetError(" + JSONObject.quote(error.toString()) + ");");
                        }
                    });

                }
            }) {
                @Override
                public Map<String, String> getHeaders() {

                    Gson gson = new Gson();

                    // Volley calls getHeaders while building the request, so the JSON is parsed
                    // then rather than when apiGet is called.
                    return gson.fromJson(jsonHeaders, HashMap.class);
                }
            };

            // Queued requests run on Volley's worker threads; the listeners above are then called
            // back with the result.
            queue.add(stringRequest);
        }
    }
}
