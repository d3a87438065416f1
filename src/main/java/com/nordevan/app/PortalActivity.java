/*
 * Hosts a web page in a stack of WebViews owned by this activity, after checking the requested URL
 * against the configured backend address and the cleartext network policy. onCreate builds a
 * toolbar, a progress bar and a container in which the newest WebView is shown. If stored web data
 * belongs to another owner, onCreate clears it first, then applies cookies and loads the page
 * through chained tasks. A static generation counter, captured at start and bumped by
 * resetPortalState, and the session check in isSessionValid gate cookie persistence and state
 * saving. Lifecycle callbacks pause and resume every WebView, write changed cookies back on pause
 * and destroy all views on exit.
 */
package com.nordevan.app;

import app.proxy.CallbackDispatcher;
import app.proxy.CookieClearTask;
import app.proxy.CookieSyncTask;
import app.proxy.PortalChromeClient;
import app.proxy.PortalClickListener;
import app.proxy.PortalDownloadListener;
import app.proxy.PortalUtils;
import app.proxy.PortalWebViewClient;
import app.proxy.SessionPrefsListener;
import app.proxy.UiFollowUpTask;
import app.proxy.UpdateChecker;
import app.proxy.WebViewDarkModeHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.NetworkSecurityPolicy;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import shared.CookieOrigin;
import app.shared.SessionKey;
import app.shared.ServiceState;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 在应用内 WebView 中打开业务门户页面。
 */
public final class PortalActivity extends Activity {
    /**
     * Shared by every instance; each activity compares it with startGeneration, so one increment
     * in resetPortalState invalidates all open portals at once.
     */
    public static final AtomicLong generation = new AtomicLong();
    public SharedPreferences businessPrefs;
    /**
     * Holds a reference to this activity; registered in onCreate and unregistered in onDestroy.
     */
    public final SessionPrefsListener prefsListener = new SessionPrefsListener(this);
    // 主 WebView 固定插入位置，错误态和弹窗都叠放在它上方。
    public FrameLayout pageContainer;
    /**
     * Used as a stack: the last element is the visible page (see currentWebView), createWebView
     * pushes and hides the previous top, and closeWebView pops and reveals the one below.
     */
    public final ArrayList<WebView> webViews = new ArrayList<>();
    public TextView titleView;
    /**
     * Read from the launch intent and may be null, which isAllowedUrl rejects.
     */
    public String portalUrl;
    public ProgressBar progressBar;
    public TextView errorView;
    /**
     * Set once by finishPortal so repeated calls return early; it also makes isSessionValid fail
     * from then on.
     */
    public volatile boolean finishing;
    // 为 true 时在页面暂停时回写 cookie。
    public boolean cookiesChanged;
    // 业务后端地址；与其同主机但协议或端口不同的链接不允许打开。
    public URI backendUri;
    // 阻止用户退出登录后通过缓存的 WebView 页面继续操作。
    public long startGeneration;

    /**
     * 当前业务会话。
     */
    public SessionKey session;

    /**
     * 更新检测，只在页面可见时运行。
     */
    public UpdateChecker updateChecker;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateChecker = new UpdateChecker(this);
        portalUrl = getIntent().getStringExtra("portal_url");
        // The session is built under ServiceState.LOCK, the same lock persistCookies holds while
        // merging cookies into it.
        synchronized (ServiceState.LOCK) {
            session = new SessionKey(new ServiceState(this));
        }
        // Captured after the session exists; any later resetPortalState makes generation differ
        // and isSessionValid return false.
        startGeneration = generation.get();
        try {
            SharedPreferences p = getApplicationContext().getSharedPreferences("oxygen_business", Context.MODE_PRIVATE);
            // Uses "backend" when manual_backend is true, otherwise "discovered_backend". When
            // manual_backend is absent, it counts as true only if a non-empty "backend" is stored.
            // A malformed address ends the activity in the catch.
            backendUri = new URI(p.getBoolean("manual_backend", p.contains("backend") && !p.getString("backend", "").isEmpty()) ? p.getString("backend", "https://api.portal.example") : p.getString("discovered_backend", "https://api.portal.example"));
        } catch (URISyntaxException exception) {
            finish();
            return;
        }
        // Must run after backendUri is set, because isAllowedUrl consults it through
        // isCrossOrigin.
        if (!this.isAllowedUrl(portalUrl)) {
            Toast.makeText(this, R.string.portal_unsupported_link, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String title = getIntent().getStringExtra("portal_title");

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(getColor(R.color.backgroundColor));

        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dpToPx(4), dpToPx(4), dpToPx(14), dpToPx(4));
        // PortalClickListener takes an action code: 1 here for back, 2 for close, and 0 for the
        // error view.
        TextView back = createToolbarButton("\u2039", R.string.portal_back); back.setOnClickListener(new PortalClickListener(this, 1));
        toolbar.addView(back, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        TextView close = createToolbarButton("\u00D7", R.string.portal_close); close.setOnClickListener(new PortalClickListener(this, 2));
        toolbar.addView(close, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(48)));
        titleView = new TextView(this);
        titleView.setText(title == null || title.trim().isEmpty() ? getString(R.string.app_name) : title);
        titleView.setTextColor(getColor(R.color.textPrimary));
        titleView.setTextSize(19.0f);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dpToPx(9), 0, 0, 0);
        // Zero width with weight 1 lets the title fill the space left by the two buttons, cut off
        // with an ellipsis.
        toolbar.addView(titleView, new LinearLayout.LayoutParams(0, dpToPx(48), 1));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        content.addView(progressBar, new LinearLayout.LayoutParams(-1, dpToPx(2)));

        pageContainer = new FrameLayout(this);
        // Zero height with weight 1 gives the page area everything below the toolbar and progress
        // bar.
        content.addView(pageContainer, new LinearLayout.LayoutParams(-1, 0, 1));
        errorView = new TextView(this);
        errorView.setText(R.string.portal_load_failed);
        errorView.setGravity(Gravity.CENTER);
        errorView.setTextSize(16.0f);
        errorView.setTextColor(getColor(R.color.textSecondary));
        errorView.setBackgroundColor(getColor(R.color.backgroundColor));
        errorView.setPadding(dpToPx(24), dpToPx(24), dpToPx(24), dpToPx(24));
        errorView.setVisibility(View.GONE);
        errorView.setOnClickListener(new PortalClickListener(this, 0));
        // The error view is added first; createWebView later brings each new WebView and then this
        // view to the front, so the error overlay always stays on top.
        pageContainer.addView(errorView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(content);
        PortalUtils.applyEdgeToEdge(this, content);

        businessPrefs = getSharedPreferences("oxygen_business", MODE_PRIVATE);
        // The field stays null if onCreate returned early, which is why onDestroy checks it before
        // unregistering.
        businessPrefs.registerOnSharedPreferenceChangeListener(prefsListener);
        WebView initialWebView = createWebView();

        // The page load runs last: applyCookies runs first and is given loadPortal to continue
        // with.
        Runnable loadPortal = new UiFollowUpTask(this, savedInstanceState, initialWebView, 2);

        CookieManager cookieManager = CookieManager.getInstance();
        SharedPreferences prefs = getSharedPreferences("oxygen_web", MODE_PRIVATE);
        Runnable applyCookies = new CookieSyncTask(this, cookieManager, prefs, loadPortal, 1);

        // 网页数据属于其他账号时，先清空存储与 cookie 再加载。
        if (!session.ownerId().equals(prefs.getString("owner", ""))) {
            // Storage and cache are cleared at once, but cookie removal is asynchronous, so
            // applyCookies is passed as its callback. Cookies are applied only after the old ones
            // are gone. currentWebView here is initialWebView.
            WebStorage.getInstance().deleteAllData();
            if (currentWebView() != null) currentWebView().clearCache(true);
            cookieManager.removeAllCookies(new CallbackDispatcher(1, applyCookies));
        } else {
            applyCookies.run();
        }
    }

    /**
     * A glyph-only button; the content description gives it a spoken label, and focusable lets key
     * navigation reach it.
     */
    public final TextView createToolbarButton(String text, int label) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(getColor(R.color.textPrimary));
        button.setTextSize(32.0f);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(getString(label));
        button.setFocusable(true);
        return button;
    }

    /**
     * Returns true when the candidate is on the backend's host but differs in scheme or port, when
     * no backend is set, or when parsing fails. It returns false for other hosts and for the
     * backend's exact origin.
     */
    public final boolean isCrossOrigin(String candidate) {
        try {
            URI current = backendUri;
            URI target = new URI(candidate);
            if (current == null) {
                return true;
            }
            // A different or missing host returns false, so this check never blocks hosts other
            // than the backend's.
            if (current.getHost() == null || target.getHost() == null || !current.getHost().equalsIgnoreCase(target.getHost())) {
                return false;
            }
            int currentPort = current.getPort() < 0 ? ("https".equalsIgnoreCase(current.getScheme()) ? 443 : 80) : current.getPort();
            int targetPort = target.getPort() < 0 ? ("https".equalsIgnoreCase(target.getScheme()) ? 443 : 80) : target.getPort();
            return !current.getScheme().equalsIgnoreCase(target.getScheme()) || currentPort != targetPort;
        } catch (URISyntaxException | IllegalArgumentException exception) {
            // Unparsable input counts as cross-origin, which makes isAllowedUrl refuse it.
            return true;
        }
    }

    /**
     * Requires a non-empty host, no user info, and a port that is absent (-1) or from 1 to 65535.
     * The URL must also not be flagged by isCrossOrigin. Then https passes, http depends on the
     * cleartext policy, and any other scheme or parse failure gives false.
     */
    public final boolean isAllowedUrl(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            if (uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null && uri.getPort() != 0
                    && uri.getPort() <= 65535 && !isCrossOrigin(url)) {
                if ("https".equalsIgnoreCase(uri.getScheme())) {
                    return true;
                }
                if (!"http".equalsIgnoreCase(uri.getScheme())) {
                    return false;
                }
                // 明文 http 只在网络安全策略允许时放行。
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(uri.getHost())
                        : NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
            }
        } catch (IllegalArgumentException | URISyntaxException exception) {
        }
        return false;
    }

    /**
     * Returns true, after showing a toast, when the URL must not be opened because either the
     * session is no longer valid or the URL fails isAllowedUrl.
     */
    public final boolean rejectUnsupportedUrl(String url) {
        if (isSessionValid() && isAllowedUrl(url)) {
            return false;
        }
        Toast.makeText(this, R.string.portal_unsupported_link, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public final void onBackPressed() {
        goBackOrClose();
    }

    /**
     * Tries, in order: history in the top WebView, then closing that WebView if another lies
     * beneath it, then finishing the activity.
     */
    public final void goBackOrClose() {
        WebView active = currentWebView();
        if (active != null && active.canGoBack()) {
            // Hides the error overlay first so a stale error does not cover the page restored from
            // history.
            errorView.setVisibility(View.GONE);
            active.goBack();
        } else if (webViews.size() > 1) {
            closeWebView(active);
        } else {
            finish();
        }
    }

    /**
     * Ignores views not in the stack and never removes the last one, finishing the activity
     * instead. Otherwise it unlinks the view, stops and destroys it, then shows the new top with
     * its title.
     */
    public final void closeWebView(WebView view) {
        if (!webViews.contains(view)) {
            return;
        }
        if (webViews.size() == 1) {
            finish();
            return;
        }
        webViews.remove(view);
        pageContainer.removeView(view);
        view.stopLoading();
        view.destroy();
        WebView previous = currentWebView();
        if (previous != null) {
            previous.setVisibility(View.VISIBLE);
            titleView.setText(previous.getTitle());
        }
        errorView.setVisibility(View.GONE);
    }

    /**
     * Runs only once because of finishing. It stops every load before resetPortalState bumps the
     * generation, which also invalidates other open portal instances, and then finishes.
     */
    public final void finishPortal() {
        if (finishing) {
            return;
        }
        finishing = true;
        for (int i = 0; i < this.webViews.size(); i++) {
            WebView wv = webViews.get(i);
            WebView view = wv;
            view.stopLoading();
        }
        resetPortalState(this);
        finish();
    }

    /**
     * Static so any context or thread can end all portal sessions. It bumps the generation, clears
     * the whole web preferences file asynchronously through apply, and runs CookieClearTask on the
     * main thread.
     */
    public static void resetPortalState(Context context) {
        Context app = context.getApplicationContext();
        // 强制使旧页面回调全部失效。
        generation.incrementAndGet();
        // 清除网页相关的本地配置。
        SharedPreferences p = app.getSharedPreferences("oxygen_web", MODE_PRIVATE);
        p.edit().clear().apply();
        // 当前线程为主线程时，直接执行清理回调。
        // 回调在其他线程中时，将其转发到主线程上执行。
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new CookieClearTask().run();
        } else {
            // Off the main thread, the task is posted to the main looper instead of running
            // inline.
            new Handler(Looper.getMainLooper()).post(new CookieClearTask());
        }
    }

    /**
     * A non-activity context has no task to join, so FLAG_ACTIVITY_NEW_TASK is required to start
     * the activity.
     */
    public static void open(Context context, String url, String title) {
        Intent intent = new Intent(context, PortalActivity.class).putExtra("portal_url", url).putExtra("portal_title", title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public final int dpToPx(float dp) {
        // Rounds to the nearest pixel; for example, 4 dp at density 2.75 gives 11 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * True only while this activity is not finishing or destroyed, no reset has happened since
     * onCreate, and PortalUtils still accepts the session.
     */
    public final boolean isSessionValid() {
        if (!finishing && !isDestroyed() && generation.get() == startGeneration) {
            SessionKey current = session;
            if (current != null && PortalUtils.isSessionValid(this, current)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Skips unless cookies changed and the session is valid. It collects each distinct
     * cookie-origin URL in first-seen order and reads that URL's cookie string. Under the lock, it
     * merges the result into the stored "cookies" value (default "[]") and into the in-memory
     * session.
     */
    public final void persistCookies() {
        if (!cookiesChanged || !isSessionValid()) {
            return;
        }
        LinkedHashMap<String, String> current = new LinkedHashMap<>();
        CookieManager cookieManager = CookieManager.getInstance();
        ArrayList<String> candidates = new ArrayList<>();
        for (CookieOrigin origin : session.cookieOrigins) {
            if (!candidates.contains(origin.url)) {
                candidates.add(origin.url);
            }
        }
        for (int i = 0; i < candidates.size(); i++) {
            String url = candidates.get(i);
            String c = cookieManager.getCookie(url);
            current.put(url, c);
        }
        // A local copy keeps the merge on the same session object even if the field is reassigned
        // meanwhile.
        SessionKey boundSession = session;
        synchronized (ServiceState.LOCK) {
            // The session is rechecked under the lock because it may have become inactive after
            // the first check.
            if (boundSession.active && PortalUtils.isSessionValid(this, boundSession)) {
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("oxygen_business", MODE_PRIVATE);
                String previous = prefs.getString("cookies", "[]");
                String merged = PortalUtils.mergeCookies(boundSession.ownerUrl, boundSession.cookies, previous, current, System.currentTimeMillis());
                prefs.edit().putString("cookies", merged).apply();
                // For the in-memory copy, the session's own cookies serve as both base and
                // previous value.
                boundSession.cookies = PortalUtils.mergeCookies(boundSession.ownerUrl, boundSession.cookies, boundSession.cookies, current, System.currentTimeMillis());
            }
        }
        // The flush runs even when the merge was skipped.
        cookieManager.flush();
    }

    public final WebView createWebView() {
        WebView webView = new WebView(this);
        webView.setBackgroundColor(getColor(R.color.backgroundColor));
        WebSettings s = webView.getSettings();
        // The darkening switch exists from API 33; a WebView that does not support it throws, and
        // that is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                WebViewDarkModeHelper.disableDarkening(s);
            } catch (UnsupportedOperationException m) {
                // 当前 WebView 不支持暗色化开关时忽略。
            }
        }
        s.setUserAgentString(PortalUtils.userAgent("1.0.2"));
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content access are off and mixed content is never allowed, so pages can load
        // only network resources over their own scheme.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setGeolocationEnabled(false);
        // Multiple windows are supported, but script cannot open them without a user gesture.
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSaveFormData(false);
        // Nothing is cached or kept as form data between loads.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager.getInstance().setAcceptCookie(true);
        // Cookie acceptance is global, while third-party cookies are refused per view, so every
        // new WebView needs this call.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new PortalWebViewClient(this));
        webView.setWebChromeClient(new PortalChromeClient(this));
        webView.setDownloadListener(new PortalDownloadListener(this));
        WebView current = currentWebView();
        if (current != null) {
            current.setVisibility(View.GONE);
        }
        webViews.add(webView);
        // The view is inserted at index 0 and then raised, so it ends up above older pages but
        // below the error view raised next.
        pageContainer.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
        webView.bringToFront();
        errorView.bringToFront();
        return webView;
    }

    /**
     * The top of the stack, or null before the first WebView or after onDestroy.
     */
    public final WebView currentWebView() {
        if (webViews.isEmpty()) {
            return null;
        }
        return webViews.get(webViews.size() - 1);
    }

    @Override
    public final void onDestroy() {
        SharedPreferences prefs = businessPrefs;
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
        // If onCreate returned early, the list is empty, so the never-created pageContainer is not
        // touched.
        for (WebView view : webViews) {
            pageContainer.removeView(view);
            view.stopLoading();
            view.destroy();
        }
        webViews.clear();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Cookies are persisted before the WebViews pause, while the session is still checked as
        // valid.
        updateChecker.release();
        persistCookies();
        for (WebView view : webViews) {
            view.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SessionKey current = session;
        // An invalidated session ends the portal; the views are still resumed because finishing
        // does not happen at once.
        if (current != null && !PortalUtils.isSessionValid(this, current)) {
            finishPortal();
        }
        for (WebView view : webViews) {
            view.onResume();
        }
        // Attached last, mirroring release at the start of onPause, so update checks run only
        // while visible.
        updateChecker.attach();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        WebView active = currentWebView();
        // Saves only the top WebView's history under "web_state", and only while the session is
        // valid.
        if (active != null && isSessionValid()) {
            Bundle webState = new Bundle();
            active.saveState(webState);
            outState.putBundle("web_state", webState);
        }
        super.onSaveInstanceState(outState);
    }

}
