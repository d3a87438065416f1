/*
 * The VPN service: it owns the tunnel descriptor, the engine's run and the network callbacks. The
 * work itself is split into ServiceAction's codes; the service creates, registers and hands on.
 * Engine calls run on ProxyConfig.singleExecutor, notification and debounce work on the main
 * looper.
 */
package com.nordevan.app;

import app.proxy.IpAddress;
import app.proxy.LongArrayComparator;
import app.proxy.NetworkChangeCallback;
import app.proxy.NetworkSnapshot;
import app.proxy.PortalUtils;
import app.proxy.ProxyConfig;
import app.proxy.ServiceAction;
import app.proxy.SocketProtectorImpl;
import app.proxy.VpnBuilderHelper;
import app.proxy.VpnNotifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import bridge.Bridge;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class MihomoVpnService extends VpnService {
    /** "stopped", "starting" or "running". */
    public static volatile String status = "stopped";
    /** The last failure, as ProxyConfig.friendlyErrorMessage gives it; null after a start. */
    public static volatile String statusMessage;
    /** The live service, cleared by the teardown (ServiceAction's default). */
    public static volatile MihomoVpnService instance;

    /** Set while a debounced network check is pending (ServiceAction 6, cleared by 0 and 3). */
    public boolean networkCheckPending;
    public volatile boolean destroyed;
    /** True while no physical network is bound: SocketProtectorImpl then binds nothing. */
    public volatile boolean followDefaultNetwork;
    /** Kind 0, for non-VPN networks with internet; null once unregistered. */
    public volatile NetworkChangeCallback networkCallback;
    /** Kind 1, for the default network. */
    public NetworkChangeCallback defaultNetworkCallback;
    public volatile NetworkSnapshot currentNetwork;
    public volatile ParcelFileDescriptor tunnelFd;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ServiceAction networkChangeTask = new ServiceAction(this, 0);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = VpnNotifications.createChannel();
            VpnNotifications.setChannelDescription(channel);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new NetworkChangeCallback(this, 0);
        manager.registerNetworkCallback(
                new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                        .build(),
                networkCallback);
        defaultNetworkCallback = new NetworkChangeCallback(this, 1);
        manager.registerDefaultNetworkCallback(defaultNetworkCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.nordevan.app.STOP".equals(intent.getAction())) {
            ProxyConfig.singleExecutor.execute(new ServiceAction(this, 7));
        } else {
            // The foreground notification must come soon after startForegroundService.
            startForeground(1, buildNotification("正在连接…"));
            ProxyConfig.singleExecutor.execute(new ServiceAction(this, 8));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Another VPN took over or the user withdrew consent.
        ProxyConfig.singleExecutor.execute(new ServiceAction(this, 1));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.post(new ServiceAction(this, 3));
        // Any code outside 0..8 is the teardown.
        ProxyConfig.singleExecutor.execute(new ServiceAction(this, -1));
        super.onDestroy();
    }

    /** Called from the network callbacks; ServiceAction 6 coalesces the bursts. */
    public void notifyStatusChanged() {
        handler.post(new ServiceAction(this, 6));
    }

    public void unregisterCallbacks() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (networkCallback != null) manager.unregisterNetworkCallback(networkCallback);
        if (defaultNetworkCallback != null) manager.unregisterNetworkCallback(defaultNetworkCallback);
        networkCallback = null;
        defaultNetworkCallback = null;
    }

    /** Starts the tunnel on a fresh choice of network, preferring the one in use. */
    public void restartWithCurrentNetwork()
            throws IOException, JSONException {
        status = "starting";
        broadcastStatus();
        NetworkSnapshot current = currentNetwork;
        startVpn(NetworkSnapshot.selectBestNetwork(this, current == null ? null : current.config.networkId));
    }

    /**
     * Builds the tunnel and starts the engine on it. A null network follows the default route.
     * Throws when consent is gone (establish returns null) or the engine fails.
     */
    public void startVpn(NetworkSnapshot network)
            throws IOException, JSONException {
        ProxyConfig.initCore(this);
        VpnService.Builder builder = new VpnService.Builder();
        builder.addAddress(InetAddress.getByName("172.19.0.1"), 30);
        // The tunnel's own resolver; NetworkSnapshot drops it from the system DNS.
        builder.addDnsServer(InetAddress.getByName("172.19.0.2"));
        if (PortalUtils.getBooleanSetting(this, "bypass_private_network")) {
            // Everything but 10/8, 172.16/12 and 192.168/16: the gaps around the sorted ranges.
            ArrayList<long[]> privateRanges = new ArrayList<>();
            privateRanges.add(PortalUtils.cidrRange(0x0A000000L, 8));
            privateRanges.add(PortalUtils.cidrRange(0xAC100000L, 12));
            privateRanges.add(PortalUtils.cidrRange(0xC0A80000L, 16));
            Collections.sort(privateRanges, new LongArrayComparator());
            ArrayList<IpAddress> routes = new ArrayList<>();
            long next = 0L;
            for (long[] range : privateRanges) {
                PortalUtils.addRangeBlocks(routes, next, range[0] - 1L);
                next = range[1] + 1L;
            }
            PortalUtils.addRangeBlocks(routes, next, 0xFFFFFFFFL);
            for (IpAddress route : routes) {
                builder.addRoute(InetAddress.getByName(route.address), route.prefixLength);
            }
        } else {
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        }
        // Per-app routing as SettingsActivity saves it; "all" (or anything else) routes every app.
        SharedPreferences prefs = ProxyConfig.getPrefs(this);
        String routing = prefs.getString("routing", "all");
        Set<String> packages = prefs.getStringSet("routing_packages", new HashSet<>());
        if ("only".equals(routing)) {
            for (String packageName : packages) {
                try {
                    builder.addAllowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Uninstalled since it was chosen.
                }
            }
        } else if ("bypass".equals(routing)) {
            for (String packageName : packages) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Uninstalled since it was chosen.
                }
            }
        }
        if (network == null) {
            followDefaultNetwork = true;
            builder.setUnderlyingNetworks(null);
        } else {
            followDefaultNetwork = false;
            builder.setUnderlyingNetworks(new Network[] {network.network});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                VpnBuilderHelper.setMetered(builder, network.config.metered);
            }
        }
        ParcelFileDescriptor fd = builder.establish();
        if (fd == null) {
            throw new IllegalStateException("VPN 授权已失效，请重新连接");
        }
        try {
            Bridge.configureOptions(PortalUtils.buildConfigJson(this,
                    network == null ? new ArrayList<>() : network.config.dnsServers));
            Bridge.start(fd.getFd(), ProxyConfig.getConfigFile(this).getAbsolutePath(),
                    new SocketProtectorImpl(this, network));
            SharedPreferences saved = ProxyConfig.getPrefs(this);
            Bridge.setMode(saved.getString("mode", "rule"));
            JSONObject selections = new JSONObject(saved.getString("selections", "{}"));
            Iterator<String> groups = selections.keys();
            while (groups.hasNext()) {
                String group = groups.next();
                try {
                    Bridge.selectProxy(group, selections.optString(group));
                } catch (RuntimeException ignored) {
                    // A selection the profile no longer has is skipped.
                }
            }
        } catch (Throwable error) {
            // The new tunnel is not kept when the engine did not start on it.
            try {
                fd.close();
            } catch (IOException ignored) {
            }
            throw error;
        }
        currentNetwork = network;
        tunnelFd = fd;
        status = "running";
        statusMessage = null;
        broadcastStatus();
        handler.post(new ServiceAction(this, 4));
    }

    /** With stopService the foreground notification goes and the service stops (ServiceAction 5). */
    public void stopVpn(boolean stopService) {
        try {
            Bridge.stop();
        } catch (Throwable ignored) {
        }
        ParcelFileDescriptor fd = tunnelFd;
        tunnelFd = null;
        if (fd != null) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
        currentNetwork = null;
        status = "stopped";
        broadcastStatus();
        if (stopService) handler.post(new ServiceAction(this, 5));
    }

    /** MainActivity's and SettingsActivity's StatusReceivers listen for this. */
    public void broadcastStatus() {
        sendBroadcast(new Intent("com.nordevan.app.CHANGED").setPackage(getPackageName()),
                "com.nordevan.app.permission.STATUS");
    }

    public Notification buildNotification(String text) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? VpnNotifications.createNotificationBuilder(this)
                : new Notification.Builder(this);
        return builder
                .setSmallIcon(R.drawable.ic_start_acceler)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }
}
