/*
 * Shared setup for the page-facing tests. Before each test it resets the static RecordingWebView
 * state, runs MainActivity through Robolectric's full setup and picks out the WebView and the
 * "Android" bridge object. After each test it stops any HTTP server that test started. The helpers
 * give a loopback server (serve, respond), bridge calls from a JavaBridge thread (fromPage), waits
 * that pump the main looper until an answer URL appears (awaitUrl), and a check for System.exit
 * that keeps the JVM alive (assertExits). Tests read the recorded URLs through urls(), which
 * copies the list under its lock.
 */
package com.pelvarex.atvdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Starts MainActivity as Robolectric starts it and plays the page's part: calls the Android bridge
 * from a JavaBridge thread, as the WebView does, and records every javascript: URL the app loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageTestBase.RecordingWebView.class)
public abstract class PageTestBase {

    /** ShadowWebView keeps only the last URL; this keeps them all, and can make reload fail. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is synchronized because loads can come from the JavaBridge thread while the
         * test thread copies the list.
         */
        static final List<String> urls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Tests set this flag and startApp clears it, so one test's failing reload does not reach
         * the next.
         */
        static boolean failReload;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded before delegating, so the list keeps every load in order, while
            // the superclass still keeps the last one for getLastLoadedUrl.
            urls.add(url);
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void reload() {
            // Throwing here makes the app's reload path meet a failure like the one a real WebView
            // can raise.
            if (failReload) {
                throw new IllegalStateException("reload failed");
            }
            super.reload();
        }
    }

    /**
     * Thrown from checkExit, this unwinds out of System.exit carrying the status that was asked
     * for.
     */
    static class ExitCalled extends RuntimeException {
        final int status;

        ExitCalled(int status) {
            this.status = status;
        }
    }

    MainActivity activity;
    WebView webView;
    MainActivity.WebAppInterface page;
    /**
     * This stays null unless a test calls serve, which is why stopServer checks it.
     */
    private HttpServer server;

    @Before
    public void startApp() {
        // The static state outlives each test in the same JVM, so it is reset before the activity
        // starts and records its startup loads afresh.
        RecordingWebView.urls.clear();
        RecordingWebView.failReload = false;
        // setup() runs the lifecycle up to resume, so the page, the bridge and the resume calls
        // have all happened before a test starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webview);
        // The name must match the one the activity passes to addJavascriptInterface, or this cast
        // gets null.
        page = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a server on 127.0.0.1 that the test's handler answers; returns its base URL. */
    String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer there is no body, as for a 404 with null body.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    List<String> urls() {
        // The list is copied under its own lock, so iterating the copy cannot race with loads
        // being appended.
        synchronized (RecordingWebView.urls) {
            return new ArrayList<>(RecordingWebView.urls);
        }
    }

    /** Calls the bridge on a JavaBridge thread, as the WebView does, running what it posts to the UI thread. */
    <T> T fromPage(Callable<T> call) throws Exception {
        // This holds either the call's result or whatever it threw, and it is handed over between
        // threads.
        AtomicReference<Object> result = new AtomicReference<>();
        Thread bridge = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Throwable e) {
                result.set(e);
            }
        }, "JavaBridge");
        bridge.start();
        // While the bridge thread runs, the main looper keeps running what it posts, so a bridge
        // call that waits for UI work cannot hang; join(1) bounds each wait to 1 ms.
        while (bridge.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            bridge.join(1);
        }
        // A last idle runs anything posted just before the thread ended.
        shadowOf(Looper.getMainLooper()).idle();
        // Failures on the bridge thread are rethrown on the test thread, so they fail the test
        // like a direct call.
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        if (result.get() instanceof Error) {
            throw (Error) result.get();
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    void fromPage(Runnable call) throws Exception {
        fromPage(() -> {
            call.run();
            return null;
        });
    }

    /** Steps the main looper and its clock until the page got a URL starting with prefix. */
    String awaitUrl(String prefix) throws InterruptedException {
        // There are 1500 rounds, each moving the looper clock by 10 ms and sleeping 2 ms of real
        // time, so the wait covers 15 s of looper time and at least 3 s of wall time before
        // failing.
        for (int i = 0; i < 1500; i++) {
            for (String url : urls()) {
                if (url.startsWith(prefix)) {
                    return url;
                }
            }
            // Advancing the clock runs delayed main-thread tasks; the sleep gives network and
            // player threads real time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        fail("the page never got " + prefix + " but " + urls());
        // fail always throws; the return only satisfies the compiler.
        return null;
    }

    /** Runs code that ends in System.exit and checks that it exits with 0, without ending the JVM. */
    static void assertExits(Runnable code) {
        SecurityManager old = System.getSecurityManager();
        // The empty checkPermission allows everything else, including restoring the old manager,
        // so only exit is stopped.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            code.run();
            // Reaching this line means the code returned without calling System.exit.
            fail("System.exit was not called");
        } catch (ExitCalled exit) {
            assertEquals(0, exit.status);
        } finally {
            // The old manager is restored even when the assertion fails, so later tests and the
            // JVM can exit normally.
            System.setSecurityManager(old);
        }
    }

    static void assertContains(String expected, List<String> urls) {
        assertTrue(expected + " not in " + urls, urls.contains(expected));
    }
}
