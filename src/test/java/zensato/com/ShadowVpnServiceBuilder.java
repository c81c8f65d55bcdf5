package zensato.com;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the system's side of VpnService.Builder, which Robolectric lacks (the builder parses
 * addresses with Android's own InetAddress): the configuration is taken as given, and establish
 * hands back a descriptor as the system does once the user has consented. Registered for every
 * run in robolectric.properties.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder mBuilder;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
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
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
