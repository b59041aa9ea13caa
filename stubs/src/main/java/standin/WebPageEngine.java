/*
 * Stand-in for the WebView's page engine (Chromium), which does not run on a JVM: a Robolectric shadow
 * of android.webkit.WebView, named in the tests' robolectric.properties. It loads http(s) pages with the
 * JDK's HttpURLConnection (sending the view's User-Agent and the CookieManager's cookies, keeping the
 * cookies the server sets), keeps the back/forward history, reads a page's <title>, hands a response
 * that is not a page (an attachment, or a type other than HTML or text) to the DownloadListener, and
 * calls the WebViewClient and WebChromeClient on the main thread as Chromium does. It renders nothing
 * and runs no scripts: evaluateJavascript only records the script (Robolectric's ShadowWebView).
 */
package standin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebPageEngine extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    @RealObject private WebView view;
    private final Map<String, String> titles = new HashMap<>();
    /** The URL being loaded (the view shows it until the load commits or turns out to be a download). */
    private String pendingUrl;
    private String committedUrl;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        load(url, headers, true);
    }

    @Implementation
    @Override
    protected void reload() {
        super.reload();
        if (committedUrl != null) load(committedUrl, null, false);
    }

    @Implementation
    @Override
    protected void goBack() {
        step(true);
    }

    @Implementation
    @Override
    protected void goForward() {
        step(false);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return pendingUrl != null ? pendingUrl : committedUrl;
    }

    @Implementation
    @Override
    protected String getTitle() {
        return committedUrl == null ? null : titles.getOrDefault(committedUrl, committedUrl);
    }

    /** A step in the history shows that entry's page again (Chromium reloads it from its cache). */
    private void step(boolean back) {
        if (back ? !canGoBack() : !canGoForward()) return;
        if (back) super.goBack(); else super.goForward();
        String url = super.getUrl();
        main.post(() -> commit(url, null, false, null));
    }

    private void load(String url, Map<String, String> headers, boolean push) {
        pendingUrl = url;
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            main.post(() -> commit(url, null, push, null));
            return;
        }
        String userAgent = getSettings().getUserAgentString();
        String cookie = CookieManager.getInstance().getCookie(url);
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) headers.forEach(connection::setRequestProperty);
                if (userAgent != null && !userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
                if (cookie != null && !cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
                int code = connection.getResponseCode();
                String finalUrl = connection.getURL().toString();
                String type = connection.getContentType();
                String disposition = connection.getHeaderField("Content-Disposition");
                long length = connection.getContentLengthLong();
                List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
                String lowerType = type == null ? "text/html" : type.toLowerCase(Locale.ROOT);
                boolean page = (disposition == null || !disposition.toLowerCase(Locale.ROOT).startsWith("attachment"))
                        && (lowerType.startsWith("text/html") || lowerType.startsWith("text/plain") || lowerType.startsWith("application/xhtml"));
                String body = page ? read(code >= 400 ? connection.getErrorStream() : connection.getInputStream()) : "";
                connection.disconnect();
                main.post(() -> {
                    if (setCookies != null) setCookies.forEach(value -> CookieManager.getInstance().setCookie(finalUrl, value));
                    if (page) {
                        Matcher title = TITLE.matcher(body);
                        commit(finalUrl, title.find() ? title.group(1).trim() : null, push, null);
                    } else {
                        pendingUrl = null;
                        DownloadListener listener = getDownloadListener();
                        if (listener != null) listener.onDownloadStart(finalUrl, userAgent, disposition, type, length);
                    }
                });
            } catch (IOException e) {
                main.post(() -> commit(url, null, push, e.toString()));
            }
        }, "web-page-engine");
        thread.setDaemon(true);
        thread.start();
    }

    /** The page is now the view's: history, then the client's page-started, error, title and page-finished. */
    private void commit(String url, String title, boolean push, String error) {
        if (title != null && !title.isEmpty()) titles.put(url, title);
        if (push) pushEntryToHistory(url);
        pendingUrl = null;
        committedUrl = url;
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        if (client != null) client.onPageStarted(view, url, null);
        if (error != null && client != null) client.onReceivedError(view, WebViewClient.ERROR_CONNECT, error, url);
        if (chrome != null) {
            chrome.onReceivedTitle(view, getTitle());
            chrome.onProgressChanged(view, 100);
        }
        if (client != null) client.onPageFinished(view, url);
    }

    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (InputStream in = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
