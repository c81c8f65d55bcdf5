package zensato.com;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnManager;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.peltatro.data.requestmanager.BaseRequestManager;
import com.peltatro.data.service.BaseService;
import com.velritro.config.WSConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;
import sun.misc.Unsafe;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.cert.CertApi;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnController;
import zensato.com.vpn4.OcsVpnApi;

/** Shared by the tests: the stored state of a signed-in user, and the stand-in server. */
public final class TestSupport {

    /** A licence the stand-in server's data file knows. */
    public static final String EMAIL = "first.user@mail.example";
    public static final String ACCOUNT = "1000001";

    private TestSupport() {
    }

    /**
     * A new test has a new application, but the screens keep their preferences, and the request
     * manager, the 2.x VPN service and the profile folder are kept in static fields: these are
     * dropped, as a new process would have them.
     */
    public static Application freshApp() throws Exception {
        Class<?> screens = Class.forName("zensato.com.activity.BaseActivity");
        ReflectionHelpers.setStaticField(screens, "mPreferences", null);
        ReflectionHelpers.setStaticField(screens, "mVpnPreferences", null);
        ReflectionHelpers.setStaticField(BaseRequestManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(VpnManager.class, "sService", null);
        ReflectionHelpers.setStaticField(VpnController.class, "PROFILES_ROOT", null);
        return RuntimeEnvironment.getApplication();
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

    /**
     * Runs the requests the app started in its request service, as the system would, and delivers
     * their results on the main looper until the condition holds (at most 10 s).
     */
    public static void runRequestsUntil(BooleanSupplier done) throws InterruptedException {
        BaseService service = Robolectric.buildService(BaseService.class).create().get();
        int[] id = {1};
        waitFor(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            for (Intent started; (started = nextStarted(BaseService.class)) != null; ) {
                service.onStartCommand(started, 0, id[0]++);
            }
            return false;
        });
    }

    /** Whether every one of a screen's requests has ended (its outcome kept for the screen). */
    public static boolean noneRunning(List<Request> requests) {
        BaseRequestManager manager = BaseRequestManager.from(RuntimeEnvironment.getApplication(), 0);
        return requests.stream().noneMatch(manager::isRequestInProgress);
    }

    /**
     * Confirms the certificate dialog the screen shows; generate, part and SHA1 run one after
     * another, and the download hands the file to the installer, which is returned.
     */
    public static ShadowActivity.IntentForResult confirmUntilTheInstaller(Activity screen) throws InterruptedException {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFirstButton).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        runRequestsUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && started[0].requestCode == CertApi.REQUEST_INSTALL_CERT);
        // The download's progress closes once the file is handed to the installer.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return started[0];
    }

    /** Lets the main looper run until the condition holds (at most 10 s). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 400 && !met; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    /** The next service started of the given class; others started before it are passed over. */
    public static Intent nextStarted(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /**
     * Starts the stand-in server on a free port and points the app at it. The setting stays after
     * the server stops, so a later test can reach only this machine, never the hosts in the code.
     */
    public static StandInServer startServer() throws IOException {
        StandInServer server = StandInServer.start(0);
        System.setProperty("ocs.server", server.base());
        WSConfig.setRoot(WSConfig.APP_TYPE_OCS);
        return server;
    }

    /**
     * Sets OcsVpnApi.IS_ICS, a final the host fixes from its SDK (35: true), so a test can take the
     * pre-ICS paths. Set it back to true in a finally block.
     */
    public static void setIcs(boolean ics) throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        // Set before the class is initialized, the value would be overwritten by its initializer.
        unsafe.ensureClassInitialized(OcsVpnApi.class);
        Field isIcs = OcsVpnApi.class.getField("IS_ICS");
        unsafe.putBoolean(unsafe.staticFieldBase(isIcs), unsafe.staticFieldOffset(isIcs), ics);
    }
}
