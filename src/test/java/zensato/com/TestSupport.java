package zensato.com;

import android.content.Context;

import com.velritro.config.WSConfig;

import java.io.IOException;

import standin.server.StandInServer;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** Shared by the tests: the stored state of a signed-in user, and the stand-in server. */
public final class TestSupport {

    /** A licence the stand-in server's data file knows. */
    public static final String EMAIL = "first.user@mail.example";
    public static final String ACCOUNT = "1000001";

    private TestSupport() {
    }

    /**
     * Stores what a passed sign-in chain leaves behind (signed in, an active account that is not
     * expired, bandwidth left), set behind the app's checks as a user already signed in has it.
     */
    public static void signIn(Context context) {
        VpnPreferences vpnPreferences = new VpnPreferences(context);
        vpnPreferences.setLogin(true);
        vpnPreferences.setEmail(EMAIL);
        vpnPreferences.setAccountNumber(ACCOUNT);
        Preferences preferences = new Preferences(context);
        preferences.setAccountStatus("Active");
        preferences.setActivationDate("Jan 1, 2020");
        preferences.setExpirationDate("Jan 1, 2099");
        new BandwidthHelper(context, ACCOUNT).setRemainBandwidth(5000000000L);
    }

    /** Starts the stand-in server on a free port and points the app at it. */
    public static StandInServer startServer() throws IOException {
        StandInServer server = StandInServer.start(0);
        System.setProperty("ocs.server", server.base());
        WSConfig.setRoot(WSConfig.APP_TYPE_OCS);
        return server;
    }
}
