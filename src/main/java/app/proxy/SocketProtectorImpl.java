package app.proxy;

import android.os.ParcelFileDescriptor;

import bridge.SocketProtector;

import com.nordevan.app.MihomoVpnService;

import java.io.IOException;

/**
 * Passed to the bridge so the engine's outbound sockets bypass the tunnel.
 */
public final class SocketProtectorImpl implements SocketProtector {
    public final MihomoVpnService service;
    public final NetworkSnapshot network;

    public SocketProtectorImpl(MihomoVpnService service, NetworkSnapshot network) {
        this.service = service;
        this.network = network;
    }

    @Override
    public boolean protect(long fd) {
        // Exclude the socket from the VPN and bind it to the selected physical network.
        if (service.destroyed
                || fd < 0
                || fd > Integer.MAX_VALUE
                || !service.protect((int) fd)) {
            // Every check must pass; the descriptor has to fit in an int for protect.
            return false;
        }
        // While following the default network the protected socket is bound to nothing.
        if (service.followDefaultNetwork || network == null) {
            return true;
        }
        // fromFd works on a duplicate, so closing it leaves the engine's descriptor open while the
        // binding applies to the shared socket.
        try (ParcelFileDescriptor duplicate = ParcelFileDescriptor.fromFd((int) fd)) {
            network.network.bindSocket(duplicate.getFileDescriptor());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
