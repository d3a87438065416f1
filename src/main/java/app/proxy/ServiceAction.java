/*
 * Runs one of several VPN service chores, chosen by the action code, as a posted or queued
 * Runnable. Network changes are debounced: action 6 sets networkCheckPending and posts
 * networkChangeTask after 750 ms, action 0 clears the flag and queues action 2, and action 3
 * cancels a pending check. Action 2 re-selects the physical network and restarts the tunnel when
 * needed. Actions 1 and 7 stop the VPN, 4 updates the notification, 5 stops the service, 8
 * restarts an idle tunnel, and any other code tears down the current instance.
 */
package app.proxy;

import android.app.NotificationManager;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import bridge.Bridge;

import com.nordevan.app.MihomoVpnService;

import java.io.IOException;

public final class ServiceAction implements Runnable {
    public final int action;
    public final MihomoVpnService service;

    public ServiceAction(MihomoVpnService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                {
                    // Clears networkCheckPending so a later network change can schedule again, then
                    // runs the network check (action 2) on the single executor.
                    MihomoVpnService service = this.service;
                    service.networkCheckPending = false;
                    ProxyConfig.singleExecutor.execute(new ServiceAction(service, 2));
                    break;
                }
            case 1:
                {
                    MihomoVpnService service = this.service;
                    service.stopVpn(true);
                    break;
                }
            case 2:
                {
                    MihomoVpnService service = this.service;
                    // The check is skipped once the service is destroyed, its network callback is
                    // gone, or the tunnel is not running.
                    if (!service.destroyed
                            && service.networkCallback != null
                            && "running".equals(MihomoVpnService.status)) {
                        NetworkSnapshot current = service.currentNetwork;
                        String currentNetworkId =
                                current == null ? null : current.config.networkId;
                        // The current ID is passed as the preference, so an equally ranked network
                        // does not move the tunnel.
                        NetworkSnapshot network =
                                NetworkSnapshot.selectBestNetwork(service, currentNetworkId);
                        // With no usable network the tunnel is not stopped; the service follows
                        // the default network and clears its underlying networks instead.
                        if (network == null) {
                            service.followDefaultNetwork = true;
                            service.setUnderlyingNetworks(null);
                        } else if (service.followDefaultNetwork
                                || current == null
                                || !current.config.equals(network.config)) {
                            // A restart happens when following the default network, when no
                            // network is recorded, or when the chosen config differs, for example
                            // the same Wi-Fi with a new DNS list. An identical config with
                            // followDefaultNetwork false leaves the tunnel alone.
                            ParcelFileDescriptor oldFd = service.tunnelFd;
                            try {
                                // The status becomes "starting" and is broadcast before the core
                                // stops, so "running" is not reported while the tunnel is being
                                // rebuilt on the chosen snapshot.
                                MihomoVpnService.status = "starting";
                                service.broadcastStatus();
                                Bridge.stop();
                                service.startVpn(network);
                            } catch (Throwable e) {
                                // On failure, the readable message is stored before stopVpn(true)
                                // runs.
                                MihomoVpnService.statusMessage =
                                        ProxyConfig.friendlyErrorMessage(e);
                                service.stopVpn(true);
                            } finally {
                                // Close the previous tunnel descriptor once it has been replaced.
                                if (oldFd != null && oldFd != service.tunnelFd) {
                                    try {
                                        oldFd.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            case 3:
                {
                    MihomoVpnService service = this.service;
                    // Cancels a pending network check and clears networkCheckPending so the next
                    // change can schedule one.
                    service.handler.removeCallbacks(service.networkChangeTask);
                    service.networkCheckPending = false;
                    break;
                }
            case 4:
                {
                    MihomoVpnService service = this.service;
                    NotificationManager manager =
                            (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Notification ID 1 is reused, so this replaces any notification already
                    // posted with that ID instead of adding another.
                    manager.notify(1, service.buildNotification("VPN 已连接"));
                    break;
                }
            case 5:
                {
                    MihomoVpnService service = this.service;
                    // The foreground notification is removed before the service stops itself.
                    service.stopForeground(true);
                    service.stopSelf();
                    break;
                }
            case 6:
                {
                    MihomoVpnService service = this.service;
                    // Debounce: while networkCheckPending is true further changes schedule nothing;
                    // actions 0 and 3 clear it.
                    if (!service.destroyed
                            && service.networkCallback != null
                            && !service.networkCheckPending) {
                        // The flag is set before posting, so changes that arrive within the 750 ms
                        // window add no further posts.
                        service.networkCheckPending = true;
                        // Coalesce Android's bursts of validation and route callbacks.
                        service.handler.postDelayed(service.networkChangeTask, 750L);
                    }
                    break;
                }
            case 7:
                {
                    MihomoVpnService service = this.service;
                    service.stopVpn(true);
                    break;
                }
            case 8:
                {
                    MihomoVpnService service = this.service;
                    // A running or starting tunnel is left alone; any other status triggers a
                    // restart on the current network.
                    if (!"running".equals(MihomoVpnService.status)
                            && !"starting".equals(MihomoVpnService.status)) {
                        try {
                            service.restartWithCurrentNetwork();
                        } catch (Throwable e) {
                            // A failed restart records a readable message and stops the VPN.
                            MihomoVpnService.statusMessage = ProxyConfig.friendlyErrorMessage(e);
                            service.stopVpn(true);
                        }
                    }
                    break;
                }
            default:
                {
                    MihomoVpnService service = this.service;
                    // Only the current instance tears down and clears the shared reference.
                    if (MihomoVpnService.instance == service) {
                        service.unregisterCallbacks();
                        service.stopVpn(false);
                        MihomoVpnService.instance = null;
                    }
                    break;
                }
        }
    }
}
