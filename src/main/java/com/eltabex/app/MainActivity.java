/*
 * Runs a Capacitor bridge activity whose WebView serves a cached copy of a remote page and its
 * /assets/ files, and hands .apk links to the system download service. Page script calls
 * ShellStore as AndroidShell. On a background thread it downloads the page and every asset the
 * page references, then writes the changed ones into the cache directory. ShellClient answers
 * matching remote requests from that cache through openLocal, falling back to bundled assets and
 * then to normal bridge handling. Both sides share one layout: the page file sits at the cache
 * root and assets sit under WEB_DIR.
 */
package com.eltabex.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {
    /**
     * Name of the page file at the cache root that ShellClient serves for the root path; it is
     * also looked up among bundled assets when no cached copy exists.
     */
    private static final String SHELL = "remote_shell.html";
    /**
     * Subdirectory, both under the cache directory and among bundled assets, that holds the files
     * served for /assets/ paths.
     */
    private static final String WEB_DIR = "quant_web";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getBridge() is used only after super.onCreate has run. ShellClient extends the bridge
        // client, so requests it does not match keep the default handling.
        getBridge().getWebView().setWebViewClient(new ShellClient(getBridge()));
        // Page script reaches ShellStore as window.AndroidShell; only methods marked
        // @JavascriptInterface are callable.
        getBridge().getWebView().addJavascriptInterface(new ShellStore(), "AndroidShell");
        getBridge().getWebView().setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Every download the WebView offers goes to startApkDownload, whatever its MIME
                // type. No request object is available here, so no User-Agent is copied.
                startApkDownload(Uri.parse(url), null);
            }
        });
    }

    /**
     * Queues uri with DownloadManager into the public Downloads folder. Any exception ends in an
     * error toast instead of propagating.
     */
    private void startApkDownload(Uri uri, WebResourceRequest request) {
        try {
            String fileName = URLUtil.guessFileName(uri.toString(), null, "application/vnd.android.package-archive");
            // The check is case-insensitive, so a name like App.APK is kept. A blank guess or one
            // without .apk gets the fixed name.
            if (fileName == null || fileName.trim().isEmpty() || !fileName.toLowerCase().endsWith(".apk")) {
                fileName = "liangjian-latest.apk";
            }

            DownloadManager.Request download = new DownloadManager.Request(uri);
            download.setMimeType("application/vnd.android.package-archive");
            download.setTitle("量鉴安装包");
            download.setDescription("下载完成后点通知即可安装");
            download.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            download.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // DownloadManager fetches outside the WebView, so the WebView's cookies for this URL
            // are copied in by hand.
            String cookie = CookieManager.getInstance().getCookie(uri.toString());
            if (cookie != null) download.addRequestHeader("Cookie", cookie);
            if (request != null) {
                String ua = request.getRequestHeaders().get("User-Agent");
                if (ua != null) download.addRequestHeader("User-Agent", ua);
            }

            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // getSystemService may return null, so that case shows a toast instead of throwing.
            if (manager != null) {
                manager.enqueue(download);
                Toast.makeText(this, "开始下载量鉴安装包，完成后点通知栏安装", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "系统下载服务不可用", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers a file in the cache directory ('.' meaning the cache root) and falls back to the
     * packaged asset at the same relative path. It returns null on escape, absence or any error,
     * so callers treat null as not found.
     */
    private InputStream openLocal(String dir, String name) {
        try {
            File base = ".".equals(dir) ? getCacheDir() : new File(getCacheDir(), dir);
            File external = resolveInside(base, name);
            if (external == null) return null;
            if (external.exists()) return new FileInputStream(external);
            return getAssets().open(".".equals(dir) ? name : dir + "/" + name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns base/name only when its canonical path lies strictly inside base. For example, ../x
     * gives null, and so does an empty name, because it resolves to base itself. The trailing
     * separator stops a sibling such as cache2 from matching base cache.
     */
    private static File resolveInside(File base, String name) {
        if (name == null) return null;
        try {
            File target = new File(base, name);
            String root = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(root) ? target : null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Its method is called on a WebView background thread, so the work moves to a new thread.
     */
    class ShellStore {
        @JavascriptInterface
        public void refreshShell(String origin, String ref) {
            // All errors are swallowed, so a failed refresh keeps every file not yet replaced.
            new Thread(() -> {
                try {
                    String base = origin.replaceAll("/+$", "");
                    if (!base.equals(String.valueOf(getBridge().getServerUrl()).replaceAll("/+$", ""))) return;
                    byte[] html = fetch(origin);
                    // A page under 256 bytes is treated as unusable and leaves the cache as it is.
                    if (html == null || html.length < 256) return;
                    // Compares against what openLocal would serve now, cached or bundled, so an
                    // unchanged page is not rewritten.
                    byte[] current = readAll(openLocal(".", ref));
                    if (current == null || !Arrays.equals(current, html)) {
                        File out = resolveInside(getCacheDir(), ref);
                        if (out == null) return;
                        // Writing to a .part file and then renaming means the target is never
                        // truncated and rewritten in place.
                        File part = new File(out.getPath() + ".part");
                        try (FileOutputStream stream = new FileOutputStream(part)) {
                            stream.write(html);
                        }
                        part.renameTo(out);
                    }
                    String text = new String(html, "UTF-8");
                    // Captures double-quoted src or href paths after /assets/ or ./assets/; for
                    // example, src="./assets/index-a1.js" gives index-a1.js. Single-quoted values
                    // are not matched.
                    Matcher matcher = Pattern.compile("(?:src|href)=\"\\.?/assets/([^\"]+)\"").matcher(text);
                    File webRoot = new File(getCacheDir(), WEB_DIR);
                    webRoot.mkdirs();
                    while (matcher.find()) {
                        String entry = matcher.group(1);
                        // Each captured path is confined to WEB_DIR before anything is fetched.
                        File target = resolveInside(webRoot, entry);
                        if (target == null) continue;
                        byte[] bytes = fetch(base + "/assets/" + entry);
                        // Assets under 128 bytes and assets identical to the served copy are
                        // skipped.
                        if (bytes == null || bytes.length < 128) continue;
                        byte[] local = readAll(openLocal(WEB_DIR, entry));
                        if (local != null && Arrays.equals(local, bytes)) continue;
                        // Captured paths may contain subdirectories, so parents are created for
                        // each file.
                        target.getParentFile().mkdirs();
                        File part = new File(target.getPath() + ".part");
                        try (FileOutputStream stream = new FileOutputStream(part)) {
                            stream.write(bytes);
                        }
                        part.renameTo(target);
                    }
                } catch (Exception ignored) {
                }
            }).start();
        }
    }

    /**
     * Serves the remote page and its assets from local files, and turns navigation to .apk paths
     * into downloads.
     */
    class ShellClient extends BridgeWebViewClient {
        ShellClient(Bridge bridge) { super(bridge); }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                Uri uri = request.getUrl();
                String path = String.valueOf(uri.getPath());
                // Only the path is tested, so a query after .apk still matches. Returning true
                // stops the WebView from navigating.
                if (path.toLowerCase().endsWith(".apk")) {
                    startApkDownload(uri, request);
                    return true;
                }
            } catch (Exception ignored) {
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            try {
                String scheme = request.getUrl().getScheme();
                // Non-HTTP schemes are left to the bridge client untouched.
                if (!"http".equals(scheme) && !"https".equals(scheme)) return super.shouldInterceptRequest(view, request);
                String host = String.valueOf(request.getUrl().getHost());
                String path = String.valueOf(request.getUrl().getPath());
                boolean local = "localhost".equals(host);
                // getPort() is -1 when no port is given, so a plain host counts as remote only by
                // its suffix. Requests to localhost always go to the bridge.
                boolean remote = request.getUrl().getPort() == 7200 || host.endsWith(".trycloudflare.com");
                if (local || !remote) return super.shouldInterceptRequest(view, request);
                // Both the root and /index.html map to the page file.
                if ("/".equals(path) || "/index.html".equals(path)) {
                    InputStream stream = openLocal(".", SHELL);
                    if (stream != null) return new WebResourceResponse("text/html", "utf-8", stream);
                } else if (path.startsWith("/assets/")) {
                    String entry = path.substring("/assets/".length());
                    InputStream stream = openLocal(WEB_DIR, entry);
                    if (stream != null) {
                        // Only .js and .css get specific types; everything else is sent as
                        // octet-stream.
                        String mime = entry.endsWith(".js") ? "application/javascript" : entry.endsWith(".css") ? "text/css" : "application/octet-stream";
                        return new WebResourceResponse(mime, "utf-8", stream);
                    }
                }
            } catch (Exception ignored) {
            }
            // Reached when no local file exists, so the request proceeds normally.
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * Returns the body of a 200 response, or null for any other status or error. It waits 6
     * seconds to connect and 15 seconds between reads.
     */
    private static byte[] fetch(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != 200) return null;
            return readAll(connection.getInputStream());
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Returns null for a null stream or a read error, so openLocal's null passes straight through.
     */
    private static byte[] readAll(InputStream stream) {
        if (stream == null) return null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int count;
            while ((count = stream.read(buffer)) != -1) output.write(buffer, 0, count);
            stream.close();
            return output.toByteArray();
        } catch (Exception ignored) {
            return null;
        }
    }
}
