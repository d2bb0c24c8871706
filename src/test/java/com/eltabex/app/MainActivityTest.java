/*
 * Tests MainActivity under Robolectric: the @Before step builds the activity and pulls out its
 * WebView and the ShellClient registered on it. The download tests fire the page's download
 * listener or a link tap, then read back what landed in the shadow DownloadManager through
 * enqueued. The cache tests call refresh, which serves files from stubs/quant-web over a loopback
 * HttpServer while ShellStore.refreshShell fetches them and then waits for the threads it started.
 * cached reads the stored copies from the activity's cache directory, and assertServed checks that
 * shouldInterceptRequest hands them back with the right MIME type.
 */
package com.eltabex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    WebView webView;
    MainActivity.ShellClient client;

    @Before
    public void start() {
        // A current WebView package with versionName 120.0 is registered on the shadow before the
        // activity is built, so setup runs with that package in place.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // The cast depends on the activity installing a ShellClient, which startsOnTheQuantServer
        // also asserts.
        client = (MainActivity.ShellClient) shadowOf(webView).getWebViewClient();
    }

    @Test
    public void startsOnTheQuantServer() {
        // Port 7200 here is the same port the two-argument refresh serves on by default.
        assertEquals("http://127.0.0.1:7200", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MainActivity.ShellClient);
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidShell") instanceof MainActivity.ShellStore);
        assertNotNull(shadowOf(webView).getDownloadListener());
    }

    @Test
    public void downloadFromThePageEnqueuesTheApk() {
        String url = "http://127.0.0.1:7200/files/app-2.1.apk";
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, null, 0);
        // enqueued(1) fails unless exactly one request is queued, and returns that request's
        // shadow.
        ShadowDownloadManager.ShadowRequest request = enqueued(1);
        assertEquals(url, request.getUri().toString());
        assertEquals("application/vnd.android.package-archive", request.getMimeType());
        // The destination file name is the URL's last path segment, app-2.1.apk.
        assertTrue(request.getDestination().getPath().endsWith("/Download/app-2.1.apk"));
        assertEquals("开始下载量鉴安装包，完成后点通知栏安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadFallsBackToTheApkNameAndSendsTheCookie() {
        // The last segment pkg.v2 has no .apk ending, so the destination falls back to
        // liangjian-latest.apk, and the cookie set for this URL must be copied into a Cookie
        // header.
        String url = "https://example.trycloudflare.com/get/pkg.v2";
        CookieManager.getInstance().setCookie(url, "sid=42");
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, null, 0);
        ShadowDownloadManager.ShadowRequest request = enqueued(1);
        assertTrue(request.getDestination().getPath().endsWith("/Download/liangjian-latest.apk"));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "sid=42")));
    }

    @Test
    public void refusedDownloadToastsTheFailure() {
        // An ftp URL must queue nothing, and the toast then starts with the failure prefix.
        shadowOf(webView).getDownloadListener().onDownloadStart("ftp://127.0.0.1/app.apk", "agent", null, null, 0);
        enqueued(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
    }

    @Test
    public void tapOnAnApkLinkDownloadsWithTheUserAgent() {
        // Returning true means the tap was taken over; the User-Agent value comes from the headers
        // that request() supplies.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:7200/app.apk")));
        assertTrue(enqueued(1).getRequestHeaders().contains(new Pair<>("User-Agent", "TestAgent")));
        client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:7200/market"));
        // A link without .apk adds no download, so the count stays at the one from the tap above.
        enqueued(1);
    }

    @Test
    public void refreshStoresTheShellAndItsAssets() throws Exception {
        Map<String, byte[]> site = refresh(site());
        assertArrayEquals(site.get("/"), cached("remote_shell.html"));
        assertArrayEquals(site.get("/assets/app.js"), cached("quant_web/app.js"));
        assertArrayEquals(site.get("/assets/app.css"), cached("quant_web/app.css"));
    }

    @Test
    public void refreshIgnoresOtherServersAndTooSmallPagesAndAssets() throws Exception {
        // Port 0 binds a free port other than 7200, so refreshShell is pointed at a different
        // server and must store nothing.
        refresh(site(), 0);
        assertNull(cached("remote_shell.html"));
        Map<String, byte[]> site = site();
        // A page made of one script tag counts as too small, and its assets are not stored either.
        site.put("/", "<script src=\"/assets/app.js\"></script>".getBytes());
        refresh(site);
        assertNull(cached("remote_shell.html"));
        assertNull(cached("quant_web/app.js"));
        site = site();
        // An undersized stylesheet is rejected on its own, while the script from the same refresh
        // is still stored.
        site.put("/assets/app.css", "body {}".getBytes());
        refresh(site);
        assertNotNull(cached("quant_web/app.js"));
        assertNull(cached("quant_web/app.css"));
    }

    @Test
    public void servesTheCachedShellAndAssets() throws Exception {
        Map<String, byte[]> site = refresh(site());
        assertServed("text/html", site.get("/"), "http://127.0.0.1:7200/");
        assertServed("text/html", site.get("/"), "http://127.0.0.1:7200/index.html");
        assertServed("application/javascript", site.get("/assets/app.js"), "http://127.0.0.1:7200/assets/app.js");
        // The cached stylesheet is also served for a non-loopback https host.
        assertServed("text/css", site.get("/assets/app.css"), "https://quant.trycloudflare.com/assets/app.css");
    }

    @Test
    public void leavesOtherRequestsToCapacitor() throws Exception {
        byte[] shell = refresh(site()).get("/");
        for (String url : new String[] {"http://localhost:7200/", "http://127.0.0.1:8080/",
                "https://quant.trycloudflare.com/assets/../remote_shell.html"}) {
            WebResourceResponse response = client.shouldInterceptRequest(webView, request(url));
            assertTrue(url, response == null || !Arrays.equals(shell, response.getData().readAllBytes()));
        }
    }

    void assertServed(String mime, byte[] bytes, String url) throws Exception {
        WebResourceResponse response = client.shouldInterceptRequest(webView, request(url));
        assertEquals(mime, response.getMimeType());
        assertArrayEquals(bytes, response.getData().readAllBytes());
    }

    /** The stand-in quant server's files, by the path that serves each. */
    static Map<String, byte[]> site() throws Exception {
        Map<String, byte[]> site = new HashMap<>();
        for (String path : new String[] {"/", "/assets/app.js", "/assets/app.css"}) {
            // "/" is read from index.html and the other paths as they stand, relative to the
            // working directory.
            site.put(path, Files.readAllBytes(Paths.get("stubs/quant-web" + (path.equals("/") ? "/index.html" : path))));
        }
        return site;
    }

    Map<String, byte[]> refresh(Map<String, byte[]> site) throws Exception {
        return refresh(site, 7200);
    }

    /** Serves the site on a loopback port while AndroidShell refreshes from it, and waits for the refresh. */
    Map<String, byte[]> refresh(Map<String, byte[]> site, int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = site.get(exchange.getRequestURI().getPath());
            // Unknown paths get a 404, and a length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Threads alive before the call are recorded, so only the threads refreshShell starts are
        // joined below, each for at most 20 seconds.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ((MainActivity.ShellStore) shadowOf(webView).getJavascriptInterface("AndroidShell"))
                .refreshShell("http://127.0.0.1:" + server.getAddress().getPort(), "remote_shell.html");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(20000);
        }
        // stop(0) releases the port right away, so a later refresh in the same test can bind 7200
        // again.
        server.stop(0);
        return site;
    }

    ShadowDownloadManager.ShadowRequest enqueued(int count) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(count, downloads.getRequestCount());
        // Requests are indexed from zero, so count - 1 picks the last one queued.
        return count == 0 ? null : shadowOf(downloads.getRequest(count - 1));
    }

    byte[] cached(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Returning null for a missing file is what the assertNull checks rely on.
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    static WebResourceRequest request(String url) {
        // This fixed GET request reports a main-frame load with a gesture and a User-Agent of
        // TestAgent, which the tap test expects to be passed on to the download.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("User-Agent", "TestAgent"); }
        };
    }
}
