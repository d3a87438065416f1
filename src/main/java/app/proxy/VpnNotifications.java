/*
 * Groups platform calls from newer Android APIs: the "vpn" notification channel and a builder tied
 * to it, starting a foreground service, and receiver registration marked not exported so that
 * other apps cannot send to these receivers.
 */
package app.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordevan.app.MainActivity;
import com.nordevan.app.MihomoVpnService;
import com.nordevan.app.SettingsActivity;

public abstract class VpnNotifications {
    public static Notification.Builder createNotificationBuilder(MihomoVpnService service) {
        // The channel id must match the one created in createChannel, or notifications built here
        // cannot be posted.
        return new Notification.Builder(service, "vpn");
    }

    public static NotificationChannel createChannel() {
        // Low importance shows the status notification without sound.
        return new NotificationChannel("vpn", "VPN 连接", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel notificationChannel) {
        notificationChannel.setDescription("Aurora VPN 运行状态");
    }

    public static void registerMainReceiver(MainActivity mainActivity, StatusReceiver statusReceiver, IntentFilter intentFilter) {
        mainActivity.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void startForeground(MainActivity mainActivity, Intent intent) {
        mainActivity.startForegroundService(intent);
    }

    public static void registerSettingsReceiver(SettingsActivity settingsActivity, StatusReceiver statusReceiver, IntentFilter intentFilter) {
        settingsActivity.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
}
