/*
 * Tests MihomoVpnService with a shadowed VPN builder and tunnel service. The saved profile sets
 * the engine config path, the settings shape the tunnel routes and per-app lists, and network
 * callbacks decide whether the tunnel is rebuilt or the service follows the default network. setUp
 * saves the stub profile and counts broadcasts of the CHANGED action. Each test starts the service
 * with start() and then reads the static status, the Bridge fields and
 * ShadowVpnServiceBuilder.established. networkEvent pushes link changes through every registered
 * callback and then drains the main looper and singleExecutor.
 */
package com.nordevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import app.proxy.ProxyConfig;

import bridge.Bridge;

import host.ShadowTunnelService;
import host.ShadowVpnServiceBuilder;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MihomoVpnServiceTest {
    Application app;
    AppHost host;
    /**
     * The receiver registered in setUp increments this, so a value above zero shows the service
     * announced at least one change.
     */
    int broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        app = RuntimeEnvironment.getApplication();
        // The path is resolved against the directory the tests run from.
        String yaml = new String(Files.readAllBytes(Paths.get("stubs/backend/data/profile.yaml")), "UTF-8");
        // "{{port}}" is replaced with 1 so the saved profile holds a concrete port number.
        ProxyConfig.saveProfile(app, yaml.replace("{{port}}", "1"), "test", null);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts++;
            }
        }, new IntentFilter("com.nordevan.app.CHANGED"), Context.RECEIVER_NOT_EXPORTED);
    }

    MihomoVpnService start() {
        host.startService(new Intent(app, MihomoVpnService.class));
        // status is static, so the wait watches the class, and instance is read only once that
        // status reads "running".
        host.waitFor("running", () -> "running".equals(MihomoVpnService.status));
        return MihomoVpnService.instance;
    }

    /** Turns the debounce (ServiceAction 6, then 0 after 750 ms) and waits for the check (2). */
    void networkEvent(Network network, LinkProperties properties) throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // The properties are set on the shadow as well as passed to the callbacks, so both views
        // of the network agree.
        shadowOf(manager).setLinkProperties(network, properties);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLinkPropertiesChanged(network, properties);
        }
        // Idling 800 ms of the paused main looper passes the 750 ms debounce described above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Waiting for an empty task lets the check queued before it on singleExecutor finish first
        // when that executor runs its tasks in order.
        ProxyConfig.singleExecutor.submit(() -> { }).get();
        // This last idle runs any main-thread work that the check posted back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LinkProperties dns(String server) throws Exception {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName("wlan0");
        properties.addDnsServer(InetAddress.getByName(server));
        return properties;
    }

    static long ip(String address) throws Exception {
        return Integer.toUnsignedLong(ByteBuffer.wrap(InetAddress.getByName(address).getAddress()).getInt());
    }

    static boolean covers(List<String> routes, String address) throws Exception {
        for (String route : routes) {
            int shift = 32 - Integer.parseInt(route.split("/")[1]);
            if (ip(address) >> shift == ip(route.split("/")[0]) >> shift) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startsOnTheSavedProfileAndStops() {
        // With private-network bypass off, the tunnel gets the single default route checked below.
        ProxyConfig.getPrefs(app).edit().putBoolean("bypass_private_network", false).commit();
        MihomoVpnService service = start();
        assertEquals(ProxyConfig.getConfigFile(app).getAbsolutePath(), Bridge.configPath);
        assertEquals(List.of("0.0.0.0/0"), ShadowVpnServiceBuilder.established.routes);
        assertTrue(broadcasts > 0);
        // With no network chosen the engine's sockets are still kept out of the tunnel.
        assertTrue(Bridge.protector.protect(7));
        // The shadow records socket 7 as protected by this service instance.
        assertEquals(List.of(7), ((ShadowTunnelService) shadowOf(service)).protectedSockets);

        // The stop is requested through the STOP action, so the checks below confirm that the
        // service cleared tunnelFd and stopped itself.
        host.startService(new Intent(app, MihomoVpnService.class).setAction("com.nordevan.app.STOP"));
        host.waitFor("stopped", () -> "stopped".equals(MihomoVpnService.status));
        assertNull(service.tunnelFd);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void settingsShapeTheTunnel() throws Exception {
        Set<String> packages = Set.of("com.example.mail", "com.example.maps");
        ProxyConfig.getPrefs(app).edit().putBoolean("bypass_private_network", true)
                .putString("routing", "only").putStringSet("routing_packages", packages).commit();
        start();
        ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.established;
        // Both ends of the IPv4 space and the addresses just outside 10/8, 172.16/12 and
        // 192.168/16 must be routed into the tunnel.
        for (String inside : new String[] {"0.0.0.0", "8.8.8.8", "9.255.255.255", "11.0.0.0", "172.15.255.255",
                "172.32.0.0", "192.167.255.255", "192.169.0.0", "255.255.255.255"}) {
            assertTrue(inside, covers(tunnel.routes, inside));
        }
        // When bypass_private_network is true, both ends of each private range must stay out of
        // the routes.
        for (String outside : new String[] {"10.0.0.0", "10.255.255.255", "172.16.0.0", "172.31.255.255",
                "192.168.0.0", "192.168.255.255"}) {
            assertFalse(outside, covers(tunnel.routes, outside));
        }
        // Routing "only" turns the chosen packages into the allowed list and leaves the disallowed
        // list empty.
        assertEquals(packages, new HashSet<>(tunnel.allowed));
        assertTrue(tunnel.disallowed.isEmpty());
    }

    /** Starts the service on the active network, made a usable wifi network with DNS 1.1.1.1. */
    MihomoVpnService startOnWifi(Network wifi) throws Exception {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // INTERNET, NOT_VPN and wifi transport make the network usable; a later test removes them
        // by setting an empty capabilities instance.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(wifi, capabilities);
        shadowOf(manager).setLinkProperties(wifi, dns("1.1.1.1"));
        return start();
    }

    @Test
    public void networkCheckRestartsOnlyWhenDnsChanges() throws Exception {
        // The shadow's active network is reused as the wifi network, so the capabilities and DNS
        // set by startOnWifi apply to the network the service picks.
        Network wifi = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        MihomoVpnService service = startOnWifi(wifi);
        ParcelFileDescriptor first = service.tunnelFd;
        assertEquals(List.of("1.1.1.1"), service.currentNetwork.config.dnsServers);
        // A concrete usable network means the service does not follow the default network.
        assertFalse(service.followDefaultNetwork);

        // An event with the same DNS server keeps the same tunnel descriptor.
        networkEvent(wifi, dns("1.1.1.1"));
        assertSame(first, service.tunnelFd);

        networkEvent(wifi, dns("8.8.8.8"));
        assertEquals("running", MihomoVpnService.status);
        assertNotSame(first, service.tunnelFd);
        assertFalse(first.getFileDescriptor().valid());
        assertEquals(List.of("8.8.8.8"), service.currentNetwork.config.dnsServers);
        assertTrue(Bridge.options, Bridge.options.contains("8.8.8.8"));
    }

    @Test
    public void losingTheNetworkFollowsTheDefaultRouteAndStillProtectsSockets() throws Exception {
        Network wifi = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        MihomoVpnService service = startOnWifi(wifi);
        ShadowTunnelService tunnel = (ShadowTunnelService) shadowOf(service);

        // Empty capabilities make wifi unusable. The next event switches to following the default
        // network, which is passed as a null underlying-network list.
        shadowOf(app.getSystemService(ConnectivityManager.class))
                .setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance());
        networkEvent(wifi, dns("1.1.1.1"));
        assertTrue(service.followDefaultNetwork);
        assertTrue(tunnel.underlyingNetworksSet);
        assertNull(tunnel.underlyingNetworks);
        // Sockets are still protected while the service follows the default network.
        assertTrue(Bridge.protector.protect(9));
        assertEquals(List.of(9), tunnel.protectedSockets);
    }
}
