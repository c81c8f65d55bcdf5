package standin.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the system's side of VpnService.Builder, which Robolectric lacks (the builder parses
 * addresses with Android's own InetAddress): the configuration is taken as given, and establish
 * hands back a descriptor as the system does once the user has consented. The descriptor stands
 * for the tun interface: its file, named standin-tun0-*, holds the routes given to the builder,
 * which the host's `ip route` stand-in (stubs/bin/ip) lists while the descriptor is open.
 * Registered for every run in robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder mBuilder;

    private final List<String> mRoutes = new ArrayList<String>();

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        mRoutes.add(address + "/" + prefixLength);
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return mBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("standin-tun0-", null);
        try (FileWriter routes = new FileWriter(tun)) {
            for (String route : mRoutes) {
                routes.write(route + "\n");
            }
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        // Like a tun interface, it has no path: it lives exactly as long as the descriptor.
        tun.delete();
        return descriptor;
    }
}
