/*
 * Tests of the player bridge against media served from a loopback server. serveMedia sets up a
 * generated WAV tone and packaged fMP4 init and segment resources, and tests add their own
 * manifests. Each test calls initExo and the transport calls through the page bridge and waits for
 * the player.* callbacks the app loads into the WebView. The server records every requested path
 * and every licence request body, answers licence requests with licenceStatus, and holds each
 * request on serverHeld until a test releases it, so a test can act while the player is still
 * buffering.
 */
package com.pelvarex.atvdownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.pelvarex.atvdownloader.player.FxmPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class PlayerTest extends PageTestBase {

    /**
     * This base64 PSSH box goes into the DASH manifest, and the DRM test checks that its decoded
     * bytes reach the licence server unchanged.
     */
    private static final String PSSH = "AAAAIHBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAAAA=";

    private final Map<String, byte[]> files = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> licenceRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The DRM test sets this to 403 to make the licence server refuse.
     */
    private int licenceStatus = 200;
    /**
     * A count of zero lets every request through; a test swaps in a count-one latch to hold
     * requests. It is volatile because server threads read it.
     */
    private volatile CountDownLatch serverHeld = new CountDownLatch(0);
    private String base;

    @Before
    public void serveMedia() throws Exception {
        // The decoder cache is cleared so ExoPlayer reads the codec list as it stands in this
        // test, not one cached by an earlier test.
        MediaCodecUtil.clearDecoderInfoCache();
        base = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            try {
                // Every request waits here, licence requests included, until the current latch
                // opens.
                serverHeld.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = files.get(path);
            // An unknown path gets 404 with a null body, so no body is sent.
            int status = body == null ? 404 : 200;
            // The licence path is not in the map, so its 404 is replaced by a fixed answer with
            // licenceStatus, after its request body is recorded.
            if (path.equals("/licence")) {
                try (InputStream in = exchange.getRequestBody()) {
                    licenceRequests.add(in.readAllBytes());
                }
                body = "licence".getBytes(StandardCharsets.UTF_8);
                status = licenceStatus;
            }
            respond(exchange, status, body);
        });
        // 4000 samples at 8 kHz is half a second of tone, so playback reaches its end quickly.
        files.put("/tone.wav", wav(4000));
        files.put("/init.mp4", resource("init.mp4"));
        files.put("/seg1.m4s", resource("seg1.m4s"));
    }

    @Test
    public void mp4PlaysAsSoonAsPreparedAndTellsThePageItsStates() throws Exception {
        // The third argument is "false" here, where the DRM test passes the licence URL.
        fromPage(() -> page.initExo(base + "/tone.wav", "mp4", "false"));
        awaitUrl("javascript:player.playerEnded();");
        List<String> urls = urls();
        assertContains("javascript:player.playerBuffering();", urls);
        // indexOf finds the first of each callback, so these checks require buffering, then ready,
        // then ended.
        assertTrue(urls.indexOf("javascript:player.playerBuffering();") < urls.indexOf("javascript:player.playerReady();"));
        assertTrue(urls.indexOf("javascript:player.playerReady();") < urls.indexOf("javascript:player.playerEnded();"));
        assertTrue(urls.stream().anyMatch(url -> url.startsWith("javascript:player.log(\"") && url.contains("state")));

        // Stopping must tell the page the player is idle.
        fromPage(() -> page.stop());
        assertContains("javascript:player.playerIdle();", urls());
    }

    @Test
    public void eachStreamTypeBuildsItsSourceAndANewStreamReleasesTheOldPlayer() throws Exception {
        files.put("/a.mpd", dash(""));
        // A one-segment HLS playlist whose map and segment point at the same init and segment
        // files the DASH manifests use.
        files.put("/a.m3u8", ("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MAP:URI=\"init.mp4\"\n"
                + "#EXTINF:1.0,\nseg1.m4s\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        // A Smooth Streaming manifest with one audio chunk: Duration 10,000,000 at TimeScale
        // 10,000,000 is one second.
        files.put("/a.ism/Manifest", ("<SmoothStreamingMedia MajorVersion=\"2\" MinorVersion=\"0\" TimeScale=\"10000000\" Duration=\"10000000\">"
                + "<StreamIndex Type=\"audio\" Name=\"audio\" Chunks=\"1\" QualityLevels=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"16000\" FourCC=\"AACL\" SamplingRate=\"8000\" Channels=\"1\" BitsPerSample=\"16\""
                + " PacketSize=\"4\" AudioTag=\"255\" CodecPrivateData=\"1588\"/><c d=\"10000000\"/></StreamIndex></SmoothStreamingMedia>")
                .getBytes(StandardCharsets.UTF_8));
        // Each row pairs a served path with the type string initExo gets; the last row serves the
        // WAV under "webm".
        String[][] streams = {{"/a.mpd", "dash"}, {"/a.m3u8", "hls"}, {"/a.ism/Manifest", "smooth"}, {"/tone.wav", "webm"}};
        FxmPlayer previous = null;
        for (String[] stream : streams) {
            // Clearing first makes awaitUrl and the error check see only this stream's callbacks.
            RecordingWebView.urls.clear();
            fromPage(() -> page.initExo(base + stream[0], stream[1], "false"));
            awaitUrl("javascript:player.playerReady();");
            assertFalse(stream[1], urls().stream().anyMatch(url -> url.startsWith("javascript:player.playerError(")));
            if (previous != null) {
                // Starting the next stream must leave the previous player idle.
                assertEquals(Player.STATE_IDLE, previous.exoPlayer.getPlaybackState());
            }
            // The activity replaces fxmPlayer on each initExo, so this keeps the player the next
            // round checks.
            previous = activity.fxmPlayer;
        }
    }

    @Test
    public void aMissingStreamReachesThePageAsPlayerError() throws Exception {
        fromPage(() -> page.initExo(base + "/missing.mp4", "mp4", "false"));
        // The server's 404 reaches the page as the message "Response code: 404".
        assertEquals("javascript:player.playerError(\"Response code: 404\");", awaitUrl("javascript:player.playerError("));
    }

    @Test
    public void transportAndQueriesActOnTheRunningPlayer() throws Exception {
        // With no stream started these calls must not throw, and the queries then report the idle
        // state and time 0.
        fromPage(() -> {
            page.pause();
            page.play();
            page.seekTo(3);
            page.stop();
            page.release();
        });
        assertEquals(Player.STATE_IDLE, (int) fromPage(() -> page.getState()));
        assertEquals(0L, (long) fromPage(() -> page.getCurrentTime()));

        files.put("/a.mpd", dash(""));
        // The manifest request is held, so the player cannot leave buffering until the latch
        // opens.
        serverHeld = new CountDownLatch(1);
        fromPage(() -> page.initExo(base + "/a.mpd", "dash", "false"));
        Player player = activity.fxmPlayer.exoPlayer;
        fromPage(() -> page.pause());
        // Pausing while buffering only clears playWhenReady; the state stays BUFFERING because the
        // manifest has not arrived.
        assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
        assertFalse(player.getPlayWhenReady());
        serverHeld.countDown();
        awaitUrl("javascript:player.playerReady();");
        // The player is ready but not playing, because the earlier pause still holds.
        assertFalse(player.isPlaying());
        fromPage(() -> page.play());

        // Duration is in whole seconds: the manifest's PT10S gives 10, also pushed to the page
        // through setDuration.
        assertEquals(10L, (long) fromPage(() -> page.getDuration()));
        assertContains("javascript:player.setDuration('10');", urls());
        fromPage(() -> page.seekTo(6));
        // A seek to 6 s reads back as 6 and is pushed through setCurrentTime.
        assertEquals(6L, (long) fromPage(() -> page.getCurrentTime()));
        assertContains("javascript:player.setCurrentTime('6');", urls());
        assertEquals(Player.STATE_READY, (int) fromPage(() -> page.getState()));

        assertTrue(player.isPlaying());
        fromPage(() -> page.pause());
        assertFalse(player.getPlayWhenReady());
        // play is refused while the static visibility flag is false and honoured once it is true
        // again.
        MainActivity.appVisible = false;
        fromPage(() -> page.play());
        assertFalse(player.getPlayWhenReady());
        MainActivity.appVisible = true;
        fromPage(() -> page.play());
        assertTrue(player.getPlayWhenReady());

        RecordingWebView.urls.clear();
        // Pausing the activity must stop the player, which tells the page it is idle.
        activity.onPause();
        awaitUrl("javascript:player.playerIdle();");
        assertFalse(MainActivity.appVisible);
    }

    @Test
    public void drmStreamPlaysWithTheLicenceServersAnswerAndARefusalReachesThePage() throws Exception {
        // Registers a decoder for 8 kHz mono AAC, so ExoPlayer finds one for the test streams.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac.passthrough")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1)).build())
                .build());
        // The decoder copies each input buffer to output unchanged, with 4096-byte buffers.
        ShadowMediaCodec.addDecoder("aac.passthrough", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // The protection element names the scheme UUID the Widevine MediaDrm shadow accepts, and
        // carries the PSSH box.
        files.put("/drm.mpd", dash("<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + "<cenc:pssh xmlns:cenc=\"urn:mpeg:cenc:2013\">" + PSSH + "</cenc:pssh></ContentProtection>"));

        // The type given is "hls" although the manifest is DASH; with the licence URL the stream
        // is still expected to play to its end.
        fromPage(() -> page.initExo(base + "/drm.mpd", "hls", base + "/licence"));
        awaitUrl("javascript:player.playerEnded();");
        // The first licence request body must be exactly the decoded PSSH bytes, which the
        // MediaDrm shadow puts in its key request unchanged.
        assertArrayEquals(Base64.getDecoder().decode(PSSH), licenceRequests.get(0));
        // A segment being fetched shows playback went on past the licence step.
        assertTrue(requests.contains("/seg1.m4s"));

        // From here the licence server answers 403; more than one licence request before the error
        // shows the request was retried.
        licenceStatus = 403;
        licenceRequests.clear();
        RecordingWebView.urls.clear();
        fromPage(() -> page.initExo(base + "/drm.mpd", "dash", base + "/licence"));
        awaitUrl("javascript:player.playerError(");
        assertTrue(licenceRequests.size() > 1);
    }

    /**
     * A static 10-second DASH manifest with one audio representation. The segment duration of
     * 10000 at timescale 1000 is also 10 s, so seg1.m4s is the only segment. The protection
     * element, if any, is inserted inside the AdaptationSet.
     */
    private static byte[] dash(String contentProtection) {
        return ("<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT1S\">"
                + "<Period><AdaptationSet mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\" audioSamplingRate=\"8000\">" + contentProtection
                + "<Representation id=\"a\" bandwidth=\"16000\"><SegmentTemplate timescale=\"1000\" duration=\"10000\""
                + " initialization=\"init.mp4\" media=\"seg$Number$.m4s\" startNumber=\"1\"/></Representation>"
                + "</AdaptationSet></Period></MPD>").getBytes(StandardCharsets.UTF_8);
    }

    /** A mono 16-bit PCM WAV of the given number of samples at 8 kHz. */
    private static byte[] wav(int samples) {
        // The 44-byte header is followed by 2 bytes per sample, so 4000 samples give 8044 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size, 8036 for 4000 samples. The fmt chunk is 16
        // bytes: PCM, one channel, 8000 Hz, byte rate 16000 (8000 times 2), block align 2, 16 bits
        // per sample.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A sine stepping 0.3 radians per sample, with amplitude 8000, well inside the 16-bit
            // range.
            wav.putShort((short) (Math.sin(i * 0.3) * 8000));
        }
        return wav.array();
    }

    private static byte[] resource(String name) throws Exception {
        // Resources are read from /media on the test classpath.
        try (InputStream in = PlayerTest.class.getResourceAsStream("/media/" + name)) {
            return in.readAllBytes();
        }
    }
}
