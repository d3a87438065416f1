// Stand-in for the proxy engine's generated bindings (see the class comment).
package bridge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for the proxy engine's generated Go bindings (the Clash/mihomo core behind gomobile).
 * It carries no traffic: it reads the config text it is given, answers in the engine's JSON shapes,
 * keeps the selections and mode of the config it was started with, and measures a proxy's delay as
 * a plain TCP connect to its server:port. Every failure is an unchecked exception.
 */
public abstract class Bridge {
    // Names the engine knows without a definition in the config.
    static final List<String> BUILT_IN = Arrays.asList("DIRECT", "REJECT", "REJECT-DROP", "PASS", "COMPATIBLE");

    public static String homeDir;
    public static boolean diagnostics;
    public static String options;

    // The started config; null while stopped.
    static Profile running;
    public static long tunFd;
    public static String configPath;
    public static SocketProtector protector;
    public static String mode;

    public static void init(String dir) {
        homeDir = dir;
    }

    public static void configureDiagnostics(boolean enabled) {
        diagnostics = enabled;
    }

    public static void configureOptions(String json) {
        options = json;
    }

    /**
     * Each failure here and in the other methods is an unchecked exception, unlike gomobile's
     * generated bindings, where a Go function that returns an error is declared to throw the
     * checked java.lang.Exception.
     */
    public static void validateConfig(String yaml) {
        Profile.parse(yaml);
    }

    public static String previewConfig(String yaml) {
        return Profile.parse(yaml).toJson();
    }

    public static synchronized void start(long fd, String path, SocketProtector socketProtector) {
        String yaml;
        try {
            yaml = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read config " + path, e);
        }
        Profile profile = Profile.parse(yaml);
        tunFd = fd;
        configPath = path;
        protector = socketProtector;
        mode = profile.mode;
        running = profile;
    }

    public static synchronized void stop() {
        running = null;
        protector = null;
    }

    public static synchronized String queryProxies() {
        return requireRunning().toJson();
    }

    public static synchronized void selectProxy(String group, String name) {
        Map<String, Object> entry = requireRunning().entries.get(group);
        if (entry == null || !"Selector".equals(entry.get("type"))) {
            throw new IllegalArgumentException("'" + group + "' is not a selector group");
        }
        if (!((List<?>) entry.get("all")).contains(name)) {
            throw new IllegalArgumentException("'" + name + "' is not in group '" + group + "'");
        }
        entry.put("now", name);
    }

    public static synchronized void setMode(String value) {
        requireRunning();
        if (!"rule".equals(value) && !"global".equals(value) && !"direct".equals(value)) {
            throw new IllegalArgumentException("unknown mode '" + value + "'");
        }
        mode = value;
    }

    public static synchronized String queryTraffic() {
        requireRunning();
        // The stand-in relays no traffic, and its latency probes only open connections, so it has
        // moved no bytes either way.
        Map<String, Object> traffic = new LinkedHashMap<>();
        traffic.put("up", 0L);
        traffic.put("down", 0L);
        return new JSONObject(traffic).toString();
    }

    /** The test URL is not fetched: the delay is that of a TCP connect to the proxy's server. */
    public static long urlTest(String name, String url, long timeoutMs) {
        Map<?, ?> proxy;
        synchronized (Bridge.class) {
            proxy = requireRunning().definitions.get(name);
        }
        return connect(name, proxy, timeoutMs);
    }

    public static long testProfileProxy(String yaml, String name, String url, long timeoutMs) {
        return connect(name, Profile.parse(yaml).definitions.get(name), timeoutMs);
    }

    static long connect(String name, Map<?, ?> proxy, long timeoutMs) {
        if (proxy == null || proxy.get("server") == null || proxy.get("port") == null) {
            throw new IllegalStateException("'" + name + "' has no server to test");
        }
        String server = String.valueOf(proxy.get("server"));
        int port = Integer.parseInt(String.valueOf(proxy.get("port")));
        long begin = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(server, port), (int) Math.min(timeoutMs, Integer.MAX_VALUE));
        } catch (IOException e) {
            throw new IllegalStateException("'" + name + "' " + server + ":" + port + " unreachable: " + e.getMessage(), e);
        }
        return (System.nanoTime() - begin) / 1_000_000;
    }

    static Profile requireRunning() {
        if (running == null) {
            throw new IllegalStateException("engine is not running");
        }
        return running;
    }

    /** A parsed config: the engine's proxy entries plus each proxy's own definition. */
    static final class Profile {
        public final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        public final Map<String, Map<?, ?>> definitions = new LinkedHashMap<>();
        public final List<String> groupOrder = new ArrayList<>();
        public final List<String> pendingProviders = new ArrayList<>();
        public String mode = "rule";

        static Profile parse(String yaml) {
            LoaderOptions loaderOptions = new LoaderOptions();
            // The app accepts profiles up to 8 MiB; SnakeYAML's default limit is 3 MB.
            loaderOptions.setCodePointLimit(8 * 1024 * 1024);
            Object root;
            try {
                root = new Yaml(new SafeConstructor(loaderOptions)).load(yaml);
            } catch (YAMLException e) {
                throw new IllegalArgumentException("config is not valid YAML: " + e.getMessage(), e);
            }
            if (!(root instanceof Map)) {
                throw new IllegalArgumentException("config is not a YAML mapping");
            }
            Map<?, ?> config = (Map<?, ?>) root;
            List<Map<?, ?>> proxies = items(config, "proxies");
            List<Map<?, ?>> groups = items(config, "proxy-groups");
            Object providers = config.get("proxy-providers");
            if (proxies.isEmpty() && !(providers instanceof Map && !((Map<?, ?>) providers).isEmpty())) {
                throw new IllegalArgumentException("config has no proxies or proxy-providers");
            }

            Profile profile = new Profile();
            if (config.get("mode") != null) {
                profile.mode = String.valueOf(config.get("mode")).toLowerCase(Locale.ROOT);
            }
            profile.entries.put("DIRECT", entry("Direct"));
            profile.entries.put("REJECT", entry("Reject"));
            List<String> proxyNames = new ArrayList<>();
            for (Map<?, ?> proxy : proxies) {
                String name = name(proxy, "proxy");
                proxyNames.add(name);
                profile.definitions.put(name, proxy);
                profile.entries.put(name, entry(proxyType(String.valueOf(proxy.get("type")))));
            }
            for (Map<?, ?> group : groups) {
                profile.groupOrder.add(name(group, "proxy group"));
            }
            for (Map<?, ?> group : groups) {
                String name = name(group, "proxy group");
                List<String> all = new ArrayList<>();
                Object members = group.get("proxies");
                if (members instanceof List) {
                    for (Object member : (List<?>) members) {
                        String memberName = String.valueOf(member);
                        if (!proxyNames.contains(memberName) && !profile.groupOrder.contains(memberName)
                                && !BUILT_IN.contains(memberName)) {
                            throw new IllegalArgumentException(
                                "proxy group '" + name + "': member '" + memberName + "' not found");
                        }
                        all.add(memberName);
                    }
                }
                Map<String, Object> entry = entry(groupType(String.valueOf(group.get("type"))));
                entry.put("all", all);
                entry.put("now", all.isEmpty() ? "" : all.get(0));
                if (Boolean.TRUE.equals(group.get("hidden"))) {
                    entry.put("hidden", true);
                }
                profile.entries.put(name, entry);
            }
            if (!profile.entries.containsKey("GLOBAL")) {
                List<String> all = new ArrayList<>(Arrays.asList("DIRECT", "REJECT"));
                all.addAll(profile.groupOrder);
                all.addAll(proxyNames);
                Map<String, Object> global = entry("Selector");
                global.put("all", all);
                global.put("now", all.get(0));
                profile.entries.put("GLOBAL", global);
            }
            if (providers instanceof Map) {
                for (Object provider : ((Map<?, ?>) providers).keySet()) {
                    profile.pendingProviders.add(String.valueOf(provider));
                }
            }
            return profile;
        }

        String toJson() {
            Map<String, Object> model = new LinkedHashMap<>();
            model.put("proxies", entries);
            model.put("groupOrder", groupOrder);
            model.put("pendingProviders", pendingProviders);
            return new JSONObject(model).toString();
        }

        static List<Map<?, ?>> items(Map<?, ?> config, String key) {
            Object value = config.get(key);
            List<Map<?, ?>> items = new ArrayList<>();
            if (value == null) {
                return items;
            }
            if (!(value instanceof List)) {
                throw new IllegalArgumentException("'" + key + "' is not a list");
            }
            for (Object item : (List<?>) value) {
                if (!(item instanceof Map)) {
                    throw new IllegalArgumentException("an item of '" + key + "' is not a mapping");
                }
                items.add((Map<?, ?>) item);
            }
            return items;
        }

        static String name(Map<?, ?> item, String kind) {
            if (item.get("name") == null) {
                throw new IllegalArgumentException("a " + kind + " has no name");
            }
            return String.valueOf(item.get("name"));
        }

        static Map<String, Object> entry(String type) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("type", type);
            return entry;
        }

        static String proxyType(String type) {
            switch (type.toLowerCase(Locale.ROOT)) {
                case "ss": return "Shadowsocks";
                case "ssr": return "ShadowsocksR";
                case "vmess": return "Vmess";
                case "vless": return "Vless";
                case "trojan": return "Trojan";
                case "socks5": return "Socks5";
                case "http": return "Http";
                case "snell": return "Snell";
                case "hysteria": return "Hysteria";
                case "hysteria2": return "Hysteria2";
                case "tuic": return "Tuic";
                case "wireguard": return "WireGuard";
                case "ssh": return "Ssh";
                case "direct": return "Direct";
                case "reject": return "Reject";
                case "dns": return "Dns";
                default: return type;
            }
        }

        static String groupType(String type) {
            switch (type.toLowerCase(Locale.ROOT)) {
                case "select": return "Selector";
                case "url-test": return "URLTest";
                case "fallback": return "Fallback";
                case "load-balance": return "LoadBalance";
                case "relay": return "Relay";
                default: return type;
            }
        }
    }
}
