/*
 * Robolectric tests of how MainActivity behaves toward its page: load errors, lifecycle, and the
 * bridge calls for identity, navigation, logging, HTTP GET, package lookups, restart and close,
 * plus the file provider. Each test inherits a started activity, its WebView and the "Android"
 * bridge object from PageTestBase. Bridge methods are called through fromPage, so they run on a
 * JavaBridge thread with the main looper pumped. The tests then check the javascript: URLs the app
 * loads in answer, the dialogs and toasts it shows, and whether it calls System.exit. Recorded
 * URLs and the reload-failure switch are static in RecordingWebView and are reset before each
 * test.
 */
package com.pelvarex.atvdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.android.volley.NetworkDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.LongSupplier;

public class AppTest extends PageTestBase {

    @Test
    public void loadErrorBlanksThePageAndShowsTheDialogThatClosesTheApp() {
        // This is the older four-argument form, reporting a host-lookup failure for the page
        // itself.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://tv.example/");

        // The failed page must be replaced by about:blank, not left on screen behind the dialog.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle());
        assertEquals(R.drawable.purtv, shadowOf(dialog).getIconId());
        // The dialog cannot be dismissed, so its one button is the only way out of the app.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("App Schließen", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The click handler runs on the main looper, so idle() is what reaches System.exit, which
        // assertExits turns into an exception instead of ending the JVM.
        assertExits(() -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The exit throws out of the handler, so finishing being set shows the activity was
        // finished before System.exit was called.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resourceErrorFormShowsTheDialogButUnknownErrorsAndSubresourcesShowNothing() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest request = request(true);

        // None of these three may react: ERROR_UNKNOWN in both callback forms, and a real error
        // code on a request that is not for the main frame.
        client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, "unknown", "https://tv.example/");
        client.onReceivedError(webView, request, error(WebViewClient.ERROR_UNKNOWN));
        client.onReceivedError(webView, request(false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The page must be left as it was when no dialog is shown.
        assertNotEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

        // A main-frame timeout through the request-based form behaves like the load error above.
        client.onReceivedError(webView, request, error(WebViewClient.ERROR_TIMEOUT));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * A dynamic proxy makes the request: isForMainFrame answers the flag, and every other method
     * returns the same Uri, so only Uri-returning methods give usable answers.
     */
    private WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse("https://tv.example/"));
    }

    /**
     * Only the code and description are given; the code decides whether the app reacts.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "failed";
            }
        };
    }

    @Test
    public void resumeCancelsNotificationsAndFocusesThePageBackAndPauseTellIt() {
        // Notification 7 gives onResume something to cancel, so a count of zero afterwards shows
        // it was cancelled.
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(7, new Notification());
        // Pausing must clear the static visibility flag that the player tests also read.
        activity.onPause();
        assertFalse(MainActivity.appVisible);

        // The list is cleared so the loads checked next come from onResume and the back press.
        RecordingWebView.urls.clear();
        activity.onResume();
        assertTrue(MainActivity.appVisible);
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("javascript:windowFocus();", shadowOf(webView).getLastLoadedUrl());

        // Back is not handled natively; it is forwarded to the page's handleBack.
        activity.onBackPressed();
        assertEquals("javascript:handleBack();", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void identityAnswersTheAndroidIdAndTheMacOfTheFirstInterface() throws Exception {
        // Robolectric's settings provider keeps this value, and the bridge must hand it to the
        // page through getAndroidID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        fromPage(() -> page.getAndroidId());
        assertContains("javascript:getAndroidID('a1b2c3d4');", urls());

        fromPage(() -> page.getMAC());
        // The MAC depends on the host's network interfaces, so the test collects every 6-byte
        // hardware address as uppercase hex pairs joined by colons, for example bytes 0A 1B ...
        // give "0A:1B:...", and accepts any of them.
        List<String> macs = new ArrayList<>();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = nic.getHardwareAddress();
            if (address != null && address.length == 6) {
                StringBuilder mac = new StringBuilder();
                for (byte b : address) {
                    mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02X", b));
                }
                macs.add("javascript:returnMac('" + mac + "');");
            }
        }
        // getMAC answers on the main looper, which fromPage has idled, so its answer is the last
        // URL loaded.
        String answer = shadowOf(webView).getLastLoadedUrl();
        assertTrue(answer + " not one of " + macs, macs.contains(answer));
    }

    @Test
    public void navigationLoadsAndReloadsAndAFailedReloadShowsTheDialog() throws Exception {
        fromPage(() -> page.loadUrl("https://tv.example/other"));
        assertEquals("https://tv.example/other", shadowOf(webView).getLastLoadedUrl());
        // A file URL into the app's own data directory must be refused: the last loaded URL stays
        // the https one.
        fromPage(() -> page.loadUrl("file:///data/data/com.pelvarex.atvdownloader/shared_prefs/"));
        assertEquals("https://tv.example/other", shadowOf(webView).getLastLoadedUrl());

        fromPage(() -> page.reload());
        // The reload is forwarded exactly once, and a successful reload shows no dialog.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // fromPage rethrows anything the call throws, so this passing means the app catches the
        // failed reload and shows the Error dialog instead.
        RecordingWebView.failReload = true;
        fromPage(() -> page.reload());
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void logUsesTheLevelThatTheTypeWordNames() throws Exception {
        // Row i of words maps to levels[i]. For example "warning" logs at WARN, and "other" falls
        // to INFO like "i" and "info".
        String[][] words = {{"d", "debug"}, {"e", "error"}, {"w", "warning"}, {"v", "verbose"}, {"wtf"}, {"i", "info", "other"}};
        int[] levels = {Log.DEBUG, Log.ERROR, Log.WARN, Log.VERBOSE, Log.ASSERT, Log.INFO};
        for (int i = 0; i < words.length; i++) {
            for (String word : words[i]) {
                // The log is cleared before every call so get(0) is this call's entry.
                ShadowLog.clear();
                fromPage(() -> page.log("PAGE", "message", word));
                assertEquals(word, levels[i], ShadowLog.getLogsForTag("PAGE").get(0).type);
            }
        }
        // The one-argument form logs under the fixed tag "FxmLog ", trailing space included.
        fromPage(() -> page.log("plain"));
        assertEquals("plain", ShadowLog.getLogsForTag("FxmLog ").get(0).msg);
    }

    @Test
    public void apiGetSendsTheHeadersAndAnswersTheBodyOrTheError() throws Exception {
        // The list is synchronized because the server's handler threads add to it while the test
        // thread reads it.
        List<String> tokens = Collections.synchronizedList(new ArrayList<>());
        String base = serve(exchange -> {
            tokens.add(exchange.getRequestHeaders().getFirst("X-Token"));
            // The body holds an apostrophe, escaped quotes and a trailing newline, so the test
            // checks how the app escapes the text into a JavaScript string argument.
            byte[] body = "{\"title\": \"it's \\\"new\\\"\"}\n".getBytes(StandardCharsets.UTF_8);
            respond(exchange, exchange.getRequestURI().getPath().equals("/api") ? 200 : 404, body);
        });
        fromPage(() -> page.apiGet(base + "/api", "{\"X-Token\":\"secret\"}"));
        // The answer comes from Volley's threads and is delivered on the main looper, so awaitUrl
        // has to step the looper until it arrives.
        String answer = awaitUrl("javascript:apiGetResponse(");
        // Each quote and backslash of the body gains a backslash, and the newline becomes \n,
        // inside the double-quoted argument.
        assertEquals("javascript:apiGetResponse(\"{\\\"title\\\": \\\"it's \\\\\\\"new\\\\\\\"\\\"}\\n\");", answer);
        assertEquals(List.of("secret"), tokens);

        // This counts live Volley dispatcher threads; an unchanged count after a second request
        // shows the app reuses the queue made by the first.
        LongSupplier dispatchers = () -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
        long before = dispatchers.getAsLong();
        fromPage(() -> page.apiGet(base + "/missing", "{}"));
        // A 404 reaches the page as the class name of Volley's ClientError.
        assertEquals("javascript:apiGetError(\"com.android.volley.ClientError\");", awaitUrl("javascript:apiGetError("));
        assertEquals("one queue serves the page", before, dispatchers.getAsLong());
    }

    @Test
    public void packagesAreListedAndLookedUpIgnoringCase() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.tvguide";
        info.versionCode = 42;
        info.versionName = "4.2";
        // The package is registered with Robolectric's package manager, so all three lookups below
        // see it.
        shadowOf(activity.getPackageManager()).installPackage(info);

        assertTrue(PelvarexUtils.isPackageInstalled("com.example.tvguide", activity.getPackageManager()));
        assertFalse(PelvarexUtils.isPackageInstalled("com.example.none", activity.getPackageManager()));

        // The list holds other installed packages too, such as the app itself, so the entry is
        // searched for by name.
        JSONArray all = PelvarexUtils.getPackagesInstalled(activity);
        String entry = null;
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("package").equals("com.example.tvguide")) {
                entry = all.getJSONObject(i).toString();
            }
        }
        // The version code is given as a string next to the version name, in this exact key order.
        assertEquals("{\"package\":\"com.example.tvguide\",\"version\":\"42\",\"versionName\":\"4.2\"}", entry);

        // The name is looked up ignoring case, and the answer carries the installed package name,
        // not the spelling asked for.
        JSONObject found = PelvarexUtils.getPackageVersion(activity, "COM.Example.TVGuide");
        assertEquals("found", found.getString("status"));
        assertEquals("com.example.tvguide", found.getString("package"));
        assertEquals("42", found.getString("version"));
        assertEquals("4.2", found.getString("versionName"));

        JSONObject missing = PelvarexUtils.getPackageVersion(activity, "com.example.none");
        // A missing package gets only a status and the name asked for.
        assertEquals("{\"status\":\"not_found\",\"package\":\"com.example.none\"}", missing.toString());
    }

    @Test
    public void restartToastsStartsTheLauncherAndExitsAndCloseExits() throws Exception {
        // restart must show a toast, start the launcher's main activity in a new task, and then
        // exit with status 0.
        assertExits(() -> MainActivity.restart(activity));
        assertEquals("RESTART", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // The launcher category sits on the intent's selector, not on the intent itself.
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // close exits with status 0 and finishes the activity first, as the load-error button
        // does.
        assertExits(() -> page.close());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileProviderServesTheAppsFiles() throws Exception {
        File file = new File(activity.getFilesDir(), "list.m3u");
        Files.write(file.toPath(), "#EXTM3U".getBytes(StandardCharsets.UTF_8));

        // The authority must match the provider the app declares; a content URI comes back only
        // for files under paths it shares.
        Uri uri = FileProvider.getUriForFile(activity, "com.pelvarex.atvdownloader.provider", file);
        assertEquals("content", uri.getScheme());
        // Reading through the ContentResolver proves the URI resolves to the same file bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("#EXTM3U", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
