// Stand-in for the VPN tunnel device under Robolectric (see the class comment).
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the VPN tunnel device under Robolectric (registered in
 * src/test/resources/robolectric.properties). establish() returns a descriptor on a temporary
 * file in place of the tun device; the per-app calls, which need the system's package service,
 * only record their packages; routes go to the real Builder and are recorded for tests to read.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * The builder whose establish() made the latest tunnel. Robolectric resets only its own
     * shadows' statics, so a test that needs a fresh value sets this to null first.
     */
    public static volatile ShadowVpnServiceBuilder established;

    public final List<String> allowed = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    /** "address/prefix" of each addRoute(InetAddress, int) call, in order. */
    public final List<String> routes = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        reflector(BuilderReflector.class, builder).addRoute(address, prefixLength);
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            ParcelFileDescriptor descriptor =
                ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            established = this;
            return descriptor;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @ForType(VpnService.Builder.class)
    interface BuilderReflector {
        @Direct
        VpnService.Builder addRoute(InetAddress address, int prefixLength);
    }
}
