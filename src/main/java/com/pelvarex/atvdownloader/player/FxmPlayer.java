/*
 * Builds and drives one ExoPlayer instance for a page shown in a WebView, choosing a Widevine DASH
 * source when a license URL is given and otherwise a source matching the stream type. The
 * constructor does all setup and starts playback at once. The control and query methods are then
 * called from outside. Commands and reads are posted to the Activity's UI thread, and reads block
 * until the UI thread answers. Video size changes and analytics events are reported back into the
 * WebView's JavaScript.
 */
package com.pelvarex.atvdownloader.player;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pelvarex.atvdownloader.EventLoggerSuper;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Main player script.
 * Use ExoPlayer
 */
public class FxmPlayer {

    /**
     * Exposed so callers can reach the player directly; it is set once in the constructor and is
     * unusable after release() or stop() runs.
     */
    public SimpleExoPlayer exoPlayer;
    /**
     * Lower-cased stream type, such as "dash", "smooth", "hls" or "mp4"; it only picks the source
     * when there is no DRM license.
     */
    private String type;
    private String url;
    /**
     * The literal string "false" is treated like null and means the stream is not protected.
     */
    private String licenseUrl;
    /**
     * After construction this is the same view passed in as pV.
     */
    public PlayerView playerView;
    private PlayerView layoutPlayerView;
    private Activity mContext;

    /**
     * Builds the source, load control, track selector and player, attaches the view and listeners,
     * and starts playing. A null type throws at once because of toLowerCase().
     */
    public FxmPlayer(String type, String url, Activity context, PlayerView pV, String licence, Player.EventListener listener, WebView mWebView) {
        this.type = type.toLowerCase();
        this.url = url;
        this.licenseUrl = licence;
        this.mContext = context;
        this.layoutPlayerView = pV;
        Log.d("FxmPlayer", "main");


        //setup data factories
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, getClass().getSimpleName()));
        Log.d("LICENSE??", String.valueOf(licenseUrl));
        MediaSource videoSource;

        // With a license the source is always DASH, whatever the type says.
        if (this.licenseUrl != null && !this.licenseUrl.equals("false")) {
            HttpDataSource.Factory licenseDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(mContext, getClass().getSimpleName()));
            HttpMediaDrmCallback httpDrmCallback = new HttpMediaDrmCallback(licenseUrl, licenseDataSourceFactory);
            // Widevine keys are fetched over HTTP from licenseUrl; multi-session allows separate
            // key sessions, for example one per track.
            DrmSessionManager drmSessionManager = new DefaultDrmSessionManager.Builder()
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .setMultiSession(true).build(httpDrmCallback);





            // Create drm protected source.
            videoSource = new DashMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(customErrorHandlingPolicy()).setDrmSessionManager(drmSessionManager).createMediaSource(Uri.parse(url));

        } else {
            // Matching is on the lower-cased type, so "HLS" selects the HLS source.
            switch (this.type) {
                case "dash":
                    videoSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
                    break;
                case "smooth":
                    videoSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
                    break;
                case "hls":
                    videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
                    break;
                // Any unknown type, such as "webm", falls through with "mp4" to a progressive
                // (single file) source.
                case "mp4":
                default:
                    videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));
                    break;
            }
        }

        //setup buffer
        DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Keeps at least 15 s and at most 50 s buffered, starts playback after 2.5 s, and resumes
        // after a stall once 8 s are buffered.
        builder.setBufferDurationsMs(15000, 50000, 2500, 8000);
        DefaultLoadControl loadControl = builder.createDefaultLoadControl();

        // Create a track selection factory.
        ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        // Create a track selector.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(
                mContext.getApplicationContext(), trackSelectionFactory);

        //Setup Renderer
        RenderersFactory renderersFactory = new DefaultRenderersFactory(mContext.getApplicationContext());

        //setup player
        Looper looper = Util.getCurrentOrMainLooper();
        // The bandwidth meter is a process-wide singleton, so bandwidth estimates carry over
        // between players.
        DefaultBandwidthMeter defaultBandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(context);
        // The player runs on the constructing thread's looper, or the main looper if that thread
        // has none; lazy preparation defers preparing the source until it is needed.
        exoPlayer = new SimpleExoPlayer.Builder(mContext.getApplicationContext(), renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(defaultBandwidthMeter)
                .setLooper(looper)
                .setAnalyticsCollector(new AnalyticsCollector(Clock.DEFAULT))
                .setUseLazyPreparation(true)
                .setClock(Clock.DEFAULT).build();


        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE)
                .build();
        // Passing true makes the player request and respond to audio focus.
        exoPlayer.setAudioAttributes(audioAttributes, true);

        playerView = layoutPlayerView;

        // No on-screen controls; playback is driven through the methods below.
        playerView.setUseController(false);

        playerView.setPlayer(exoPlayer);
        exoPlayer.addVideoListener(new VideoListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // Runs player.log in the page, e.g. a 1920x1080 frame logs "SIZE CHANGE TO:
                // 1920x1080".
                mWebView.loadUrl("javascript:player.log('SIZE CHANGE TO: "+width+"x"+height+"');");

            }
        });
        exoPlayer.addAnalyticsListener(new EventLoggerSuper(trackSelector, mWebView));
        // The caller's listener gets player state and error callbacks.
        exoPlayer.addListener(listener);

        playerView.setVisibility(View.VISIBLE);

        // The source must be set before playWhenReady starts playback.
        exoPlayer.prepare(videoSource);
        exoPlayer.setPlayWhenReady(true);

        Log.d("source ", videoSource.toString());
        Log.d("INIT PLAYER", "DONE");


    }

    /**
     * Used only for the DRM DASH source: a failed load never excludes a track, HTTP errors are
     * retried after 20 s, and other errors get no retry delay.
     */
    private static LoadErrorHandlingPolicy customErrorHandlingPolicy() {
        return new LoadErrorHandlingPolicy() {
            @Override
            public long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
                // TIME_UNSET here means no track or segment is excluded after an error.
                return C.TIME_UNSET;
            }

            @Override
            public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
                // With a minimum of 10 retries, an HTTP failure can keep retrying for over 200 s
                // before surfacing.
                if (exception instanceof HttpDataSource.HttpDataSourceException) {

                    return 20000;
                }
                // TIME_UNSET as a retry delay means the error is not retried and is passed on as
                // fatal.
                return C.TIME_UNSET;

            }

            @Override
            public int getMinimumLoadableRetryCount(int dataType) {
                return 10;
            }
        };
    }

    /**
     * Posted to the UI thread, so the pause takes effect later, not when this returns.
     */
    public void pause() {
        mContext.runOnUiThread(() -> {
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    public void play() {
        mContext.runOnUiThread(() -> {
            // While buffering with playWhenReady already true, isPlaying() is false and the flag
            // is set again, which changes nothing.
            if (!exoPlayer.isPlaying()) {
                exoPlayer.setPlayWhenReady(true);
            }
        });
    }

    /**
     * Position is in milliseconds.
     */
    public void seekTo(long time) {
        exoPlayer.seekTo(time);
    }

    public long getCurrentTime() {
        // Returns the position in milliseconds.
        return onPlayerThread(exoPlayer::getCurrentPosition);
    }

    public long getDuration() {
        // ExoPlayer reports C.TIME_UNSET while the duration is not yet known.
        return onPlayerThread(exoPlayer::getDuration);
    }

    public int getState() {
        // Returns one of the Player.STATE_* values, such as STATE_BUFFERING or STATE_ENDED.
        return onPlayerThread(exoPlayer::getPlaybackState);
    }

    /**
     * Reads from the player on the UI thread, which owns it, and waits for the answer: the bridge
     * calls the getters on its own thread.
     */
    private <T> T onPlayerThread(Callable<T> read) {
        FutureTask<T> task = new FutureTask<>(read);
        // If already on the UI thread, runOnUiThread runs the task at once, so the get() below
        // returns without waiting.
        mContext.runOnUiThread(task);
        try {
            return task.get();
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or a failed read is rethrown unchecked, so callers need no checked
            // exception handling.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hides the view and frees the player; the player is not recreated, so later calls act on a
     * released instance.
     */
    public void release() {

        Log.d("NEW TAG RELEASE", "RELEASE ");

        mContext.runOnUiThread(() -> {
            playerView.setVisibility(View.INVISIBLE);
            exoPlayer.release();
        });
    }

    /**
     * Pauses, stops, rewinds to 0 and then releases, all in one UI-thread step. Unlike release(),
     * it leaves the view visible.
     */
    public void stop() {
        Log.d("NEW TAG RELEASE", "STOP");

        mContext.runOnUiThread(() -> {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            exoPlayer.seekTo(0);
            exoPlayer.release();
        });
    }

}
