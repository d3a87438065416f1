/*
 * Drives the app under Robolectric the way the platform would. Activities and services the app
 * starts are built into controllers, finished activities are torn down and the one beneath is
 * resumed, and a start request for an outside screen is held until allow answers it. settle is the
 * heartbeat: it sleeps, advances the paused main looper and calls hostStep, and launch, tap, type,
 * back and allow all end with it. Lookups act on topWindow, which is a showing dialog if there is
 * one, otherwise the top activity. The start test reads a script of commands, runs each one, then
 * prints the screen and saves a PNG.
 */
package com.nordevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.proxy.ProxyConfig;
import app.proxy.UpdateChecker;

import backend.BackendServer;

import bridge.Bridge;

import host.ShadowVpnServiceBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: does what Android does for the app (creates the activities and services it
 * asks for, answers the VPN consent screen) and runs a script of user actions against it.
 * Run: mvn -q test -Dtest=AppHost -Dapp.script=scripts/example.txt
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppHost {
    /**
     * Started activities, oldest first; the last entry is the top one used by top(), topWindow()
     * and new starts.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Controllers paused because another activity was started over them; hostStep uses this to
     * avoid pausing twice and to resume the one beneath a finished top.
     */
    public final List<ActivityController<? extends Activity>> paused = new ArrayList<>();
    /**
     * Every service startService built; an entry is reused only while it is the VPN service's
     * current static instance.
     */
    public final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Set by startActivity for any intent outside the app's package; allow() returns RESULT_OK to
     * this requester for that intent.
     */
    public Activity consentRequester;
    public Intent consentIntent;
    /**
     * Last toast text printed, so hostStep prints each new toast text once.
     */
    public String lastToast;
    /**
     * Screenshot counter; show() increments it before printing and naming the PNG.
     */
    public int screen;
    /** The backend stand-in's data folder (a copy that a test may edit). */
    public File data;

    /** Clears what the app keeps in statics: Robolectric runs every test in one class loader. */
    public AppHost() {
        MainActivity.sharedStore = null;
        MihomoVpnService.status = "stopped";
        MihomoVpnService.statusMessage = null;
        MihomoVpnService.instance = null;
        ProxyConfig.engineReady = false;
        // The update checker's flags and pending results are statics too; clearing them keeps one
        // test's check from carrying into the next.
        UpdateChecker.updateState.inProgress = false;
        UpdateChecker.updateState.checked = false;
        UpdateChecker.updateState.nextCheckTime = 0;
        UpdateChecker.pendingInfo = null;
        UpdateChecker.pendingError = null;
        ShadowVpnServiceBuilder.established = null;
        Bridge.stop();
    }

    /** Starts the backend stand-in on a free loopback port and points the app's setting at it. */
    public BackendServer startBackend(boolean https) throws Exception {
        // Each call copies the seed data into a new temp folder, so tests may rewrite files there
        // without touching stubs/backend/data.
        data = Files.createTempDirectory("backend").toFile();
        copyTree(new File("stubs/backend/data"), data);
        File keystore = null;
        if (https) {
            keystore = new File(data, "localhost.p12");
            new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start().waitFor();
            // The JVM trusts it: the default SSL context reads the trust store once, so the
            // default socket factory is set too for a second backend in the same JVM.
            System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(KeyStore.getInstance(keystore, "changeit".toCharArray()));
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        int port;
        // Binding port 0 and closing the socket yields a free port for BackendServer.start; the
        // port is only free at that moment, not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        BackendServer server = BackendServer.start(port, data, keystore, "changeit");
        // Points the business preferences at the new server with manual_backend set; these are the
        // same keys SubscriptionClientTest writes for its own server.
        RuntimeEnvironment.getApplication().getSharedPreferences("oxygen_business", 0).edit()
                .putString("backend", server.baseUrl()).putBoolean("manual_backend", true).commit();
        return server;
    }

    /**
     * Copies files and directories recursively; Files.copy without options fails if a target file
     * already exists, so `to` must not already hold these names.
     */
    public static void copyTree(File from, File to) throws Exception {
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                target.mkdirs();
                copyTree(file, target);
            } else {
                Files.copy(file.toPath(), target.toPath());
            }
        }
    }

    public <T extends Activity> T launch(Class<T> type) {
        // setup() brings the activity to resumed, and it becomes the new top without the previous
        // one being paused, unlike startActivity.
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        activities.add(controller);
        settle(300);
        return controller.get();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Turns the main looper for the given time while the app's executors work. */
    public void settle(long millis) {
        // Each step sleeps 50 ms of real time for background executors, advances the looper by 50
        // ms and runs hostStep; waited goes 0, 50, …, millis, so settle(300) takes seven steps,
        // 350 ms in all.
        for (long waited = 0; waited <= millis; waited += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            hostStep();
        }
    }

    /** Drops the update dialog and the backend's notice, for tests about something else. */
    public void quiet() throws Exception {
        Files.writeString(new File(data, "update.json").toPath(), "{\"version_code\":10002}");
        Files.writeString(new File(data, "broadcast.json").toPath(), "{\"notice\":\"\"}");
    }

    /** Fills in the login page and taps 登录. */
    public void login(String account, String password) {
        type("账号", account);
        type("密码", password);
        tap("登录");
    }

    /** Logs in and waits until the account's profile is installed and the sync has ended. */
    public void loginReady(MainActivity activity, String account, String password) {
        login(account, password);
        waitFor("profile", () -> activity.isProfileReady() && !activity.syncing);
    }

    /** Turns the looper until the condition holds, for up to 15 s. */
    public void waitFor(String what, BooleanSupplier condition) {
        // Each pass calls settle(100), which is three 50 ms steps (waited 0, 50, 100); after 150
        // passes the final check fails with the visible texts.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            settle(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what + "; screen: " + visibleTexts());
        }
    }

    /** Creates what the app asked Android for, and closes finished activities. */
    public void hostStep() {
        Application app = RuntimeEnvironment.getApplication();
        // Drains the start requests from each activity (top first), then from the application,
        // then service starts, so anything launched since the last step is created now.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                startActivity(intent, activity);
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            startActivity(intent, null);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        // Walks from the top down. A finishing activity is paused unless already in paused, then
        // stopped and destroyed. Example: with three activities and index 2 finishing, size drops
        // to 2, so i equals size and index 1 is resumed if it was paused.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            if (controller.get().isFinishing()) {
                activities.remove(i);
                if (!paused.remove(controller)) {
                    controller.pause();
                }
                controller.stop().destroy();
                if (i == activities.size() && i > 0 && paused.remove(activities.get(i - 1))) {
                    activities.get(i - 1).resume();
                }
            }
        }
        // ShadowToast reports only the latest text, so a repeat of the same text is not printed
        // again.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            lastToast = toast;
            System.out.println("  toast: " + toast);
        }
    }

    public void startActivity(Intent intent, Activity requester) {
        // An intent with no component gets the empty name, fails the package check and is kept
        // like a system screen.
        String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
        if (!name.startsWith("com.nordevan.app.")) {
            // The VPN consent screen and other system screens: remembered for `allow`.
            consentRequester = requester;
            consentIntent = intent;
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            ActivityController<? extends Activity> previous = activities.isEmpty() ? null : activities.get(activities.size() - 1);
            // The previous top is paused only once, and not at all if it is already finishing,
            // since hostStep destroys it.
            if (previous != null && !paused.contains(previous) && !previous.get().isFinishing()) {
                previous.pause();
                paused.add(previous);
            }
            // The intent reaches the new activity, and setup() brings it to resumed before it
            // becomes the top.
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public void startService(Intent intent) {
        // A start aimed at the running VPN service instance is delivered to it with startId 2; any
        // other start builds and creates a new service and delivers startId 1.
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass().getName().equals(intent.getComponent().getClassName())
                    && MihomoVpnService.instance == controller.get()) {
                controller.withIntent(intent).startCommand(0, 2);
                return;
            }
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            services.add(controller);
            controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Answers the VPN consent screen with OK. */
    public void allow() {
        // Only the first allow after a request answers it, because consentIntent is then cleared;
        // a second call just settles.
        if (consentIntent != null && consentRequester != null) {
            shadowOf(consentRequester).receiveResult(consentIntent, Activity.RESULT_OK, null);
            consentIntent = null;
        }
        settle(300);
    }

    public View topWindow() {
        // A showing dialog counts as the front window over the top activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top() == null ? null : top().getWindow().getDecorView();
    }

    public void tap(String text) {
        // An open popup menu is searched first: it is dismissed, then its listener gets the
        // matching item.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu != null && shadowOf(menu).isShowing()) {
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem item = menu.getMenu().getItem(i);
                if (text.contentEquals(item.getTitle())) {
                    menu.dismiss();
                    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
                    settle(300);
                    return;
                }
            }
        }
        View root = topWindow();
        View view = find(root, text);
        // A row inside an AdapterView is clicked through the list so the item listener runs;
        // otherwise the search climbs from the matched label to its nearest clickable ancestor.
        if (view != null && view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view != null) {
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        } else if (!clickAdapterItem(root, text)) {
            throw new AssertionError("nothing to tap: " + text + " in " + visibleTexts());
        }
        settle(300);
    }

    public boolean clickAdapterItem(View view, String text) {
        // Only shown lists are searched; the row passed to performItemClick is built by getView
        // with no recycled view.
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> list = (AdapterView<?>) view;
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                if (text.equals(String.valueOf(adapter.getItem(i)))) {
                    list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickAdapterItem(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void type(String hint, String text) {
        // Matches an EditText by its hint, not by its current text.
        EditText field = (EditText) findBy(topWindow(), hint, true);
        if (field == null) {
            throw new AssertionError("no field with hint " + hint);
        }
        field.setText(text);
        settle(100);
    }

    public void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // cancel runs the dialog's cancel listener; with no dialog showing, the top activity
            // gets the back press.
            dialog.cancel();
        } else if (top() != null) {
            top().onBackPressed();
        }
        settle(300);
    }

    public View find(View root, String text) {
        return findBy(root, text, false);
    }

    public static View findBy(View view, String text, boolean hint) {
        // A hidden view and its whole subtree are skipped.
        if (view == null || !view.isShown()) {
            return null;
        }
        // In hint mode only an EditText with that hint matches; otherwise a TextView's text or any
        // view's content description does.
        if (hint) {
            if (view instanceof EditText && text.contentEquals(String.valueOf(((EditText) view).getHint()))) {
                return view;
            }
        } else if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched last to first, so of two matches the later child, drawn on
            // top, wins.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findBy(group.getChildAt(i), text, hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(topWindow(), texts);
        return texts;
    }

    public static void collect(View view, List<String> out) {
        if (view == null || !view.isShown()) {
            return;
        }
        // Non-empty TextView text is listed as is; a leaf with a content description is listed in
        // brackets, so icons show up in failure messages.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Prints the visible texts of the top window and writes a PNG of it under target/screens/. */
    public void show(String label) throws Exception {
        View root = topWindow();
        System.out.println("[" + (++screen) + "] " + label + " -> "
                + (top() == null ? "-" : top().getClass().getSimpleName()));
        System.out.println("  " + String.join(" | ", visibleTexts()));
        // The texts are printed and screen advances even when nothing is drawn, so PNG numbers
        // follow the printed ones: the third call writes 03.png.
        if (root == null || root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", screen)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        BackendServer server = startBackend(true);
        try {
            launch(LaunchActivity.class);
            show("start");
            String script = System.getProperty("app.script", "");
            // With no app.script, or one starting with $, the script just waits 2 s then 4 s;
            // otherwise each line of the file is one command.
            List<String> lines = script.isEmpty() || script.startsWith("$")
                    ? List.of("wait 2", "wait 4")
                    : Files.readAllLines(new File(script).toPath());
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The first word is the command and the rest its argument; type splits the
                // argument again at the first space into hint and text, so a hint cannot hold a
                // space.
                String[] parts = line.split(" ", 2);
                String argument = parts.length > 1 ? parts[1] : "";
                switch (parts[0]) {
                    case "tap": tap(argument); break;
                    case "type": {
                        String[] field = argument.split(" ", 2);
                        type(field[0], field.length > 1 ? field[1] : "");
                        break;
                    }
                    case "back": back(); break;
                    case "allow": allow(); break;
                    // wait takes seconds and may be fractional: wait 1.5 settles 1500 ms.
                    case "wait": settle((long) (Double.parseDouble(argument) * 1000)); break;
                    default: throw new IllegalArgumentException("unknown command: " + line);
                }
                // Each command is followed by a 500 ms settle and a screenshot labelled with the
                // command line.
                settle(500);
                show(line);
            }
        } finally {
            // The backend stops even when a command throws.
            server.stop();
        }
    }
}
