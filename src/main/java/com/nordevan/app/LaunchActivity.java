/*
 * The launcher. It shows a plain splash, resolves the backend and fetches /v1/broadcast in the
 * background (LaunchTask 2), and boots with an empty object when that takes too long (LaunchTask 0).
 * With a splash image in the broadcast, the image is loaded (LaunchTask 4) and shown with a skip
 * countdown (UiTask 1); a slow image falls back to the plain splash (LaunchTask 5). Every path ends
 * in finishToMain, once.
 */
package com.nordevan.app;

import app.proxy.BootstrapAd;
import app.proxy.LaunchTask;
import app.proxy.PortalUtils;
import app.proxy.ProxyConfig;

import app.shared.SubscriptionClient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class LaunchActivity extends Activity {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public SubscriptionClient store;
    /**
     * Set by the first handleBootstrap; it stays null until then, which makes later calls no-ops.
     */
    public BootstrapAd bootstrapAd;
    // The skip button; non-null once the image screen is shown.
    public TextView skipText;
    // Set by finishToMain so MainActivity starts only once.
    public boolean finishing;
    // Set once the plain splash replaced the wait for an image; a late image is then dropped.
    public boolean splashShown;
    // Seconds left on the skip countdown.
    public int countdown;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = MainActivity.getStore(this);
        setPlainSplash();
        ProxyConfig.ioExecutor.execute(new LaunchTask(this, 2));
        // A slow backend must not hold the launch: boot without an ad after 3 s.
        handler.postDelayed(new LaunchTask(this, 0), 3_000);
    }

    // 启动页：背景色上的应用名称。
    private void setPlainSplash() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.backgroundColor));
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextColor(getColor(R.color.textPrimary));
        name.setTextSize(28.0f);
        name.setGravity(Gravity.CENTER);
        root.addView(name, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        PortalUtils.applyEdgeToEdge(this, root);
    }

    /**
     * Acts on the first call only. With a splash image the image loads in the background, and the
     * plain splash takes over if it is not shown within 2 s.
     */
    public final void handleBootstrap(JSONObject data) {
        if (bootstrapAd != null) {
            return;
        }
        bootstrapAd = new BootstrapAd(data);
        countdown = bootstrapAd.seconds;
        if (!bootstrapAd.imageUrl.isEmpty()) {
            ProxyConfig.ioExecutor.execute(new LaunchTask(this, 4));
            handler.postDelayed(new LaunchTask(this, 5), 2_000);
        } else {
            showSplash(true);
        }
    }

    public final void showSplash(boolean thenMain) {
        splashShown = true;
        setPlainSplash();
        if (thenMain) {
            handler.postDelayed(new LaunchTask(this, 3), 1_000);
        }
    }

    /** Shows "跳过 N" and ticks every second; at zero it goes on to MainActivity. */
    public final void updateSkipCountdown() {
        if (finishing) {
            return;
        }
        if (countdown <= 0) {
            finishToMain("");
            return;
        }
        skipText.setText("跳过 " + countdown);
        countdown--;
        handler.postDelayed(new LaunchTask(this, 1), 1_000);
    }

    /**
     * Starts MainActivity once. A non-empty target (the ad's link) goes along as "open_url", which
     * MainActivity opens in the portal.
     */
    public final void finishToMain(String target) {
        if (finishing) {
            return;
        }
        finishing = true;
        Intent intent = new Intent(this, MainActivity.class);
        if (!target.isEmpty()) {
            intent.putExtra("open_url", target);
        }
        startActivity(intent);
        finish();
    }

    /** Fetches and decodes the splash image, up to 4 MiB; any failure throws. */
    public final Bitmap loadBitmap(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestProperty("User-Agent", PortalUtils.userAgent(store.versionName));
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("启动图下载失败：HTTP " + status);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 4 * 1024 * 1024) {
                        throw new IOException("启动图过大");
                    }
                    output.write(buffer, 0, count);
                }
            }
            byte[] bytes = output.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                throw new IOException("启动图格式不支持");
            }
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
