/*
 * Runs the certificate flows of Android 2.x builds against a local server started per test through
 * TestSupport. Three tests go through MainActivity's install button: the certificate is
 * downloaded, its SHA-1 is saved and copied to the clipboard, and the system installer is started;
 * a missing email must end in a failed-download toast; and on pre-ICS the certificate counts as
 * installed only after an OK result. The last test connects and disconnects through VpnFroyo,
 * VpnFroyoWithCert and AuthenticationActor on a Wi-Fi-only device. TestSupport.setIcs(false) is
 * undone in a finally block so that later tests see ICS again.
 */
package zensato.com.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnType;
import android.os.Looper;
import android.text.ClipboardManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.activity.MainActivity;
import zensato.com.l2tp.ConnectActivity;
import zensato.com.l2tp.DisconnectActivity;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.AuthenticationActor;
import zensato.com.vpn.VpnControlService;

/** The Android 2.x certificate install and connect paths, as far as they run on the host. */
@RunWith(RobolectricTestRunner.class)
public class CertificateTest {

    private Application mApp;

    @Before
    public void freshApp() throws Exception {
        mApp = TestSupport.freshApp();
    }

    @Test
    public void installButtonGeneratesDownloadsAndHandsTheCertificateToTheInstaller() throws Exception {
        // The server is stopped in the finally block, so a failed assertion does not leave it
        // running.
        StandInServer server = TestSupport.startServer();
        try {
            TestSupport.signIn(mApp);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowActivity.IntentForResult installer = install(main);
            // The installer is the system credentials install screen, reached by its action name.
            assertEquals("android.credentials.INSTALL", installer.intent.getAction());

            // Where the download went: the external storage of the test that first loaded FileDownload.
            String storage = ReflectionHelpers.getStaticField(FileDownload.class, "PATH_TO_SDCARD");
            // The downloaded PKCS#12 file, read back by name from that storage directory.
            byte[] p12 = Files.readAllBytes(new File(storage, "OCS_Certificate.p12").toPath());
            // %040x pads the hash to 40 hex digits, so a digest with a leading zero byte still
            // matches; a first byte of 0x0a gives "0a…" rather than "a…". The signum 1 keeps the
            // digest positive.
            String sha1 = String.format("%040x",
                    new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(p12)));
            assertEquals(sha1, new VpnPreferences(mApp).getCertSHA1());
            ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals(sha1, clip.getText().toString());
            // The download's request, with the account number and its auth hash, stays out of the log.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("auth=")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void installWithNoSavedEmailShowsTheDownloadFailed() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            TestSupport.signIn(mApp);
            // With no saved email the download is still requested, but it must fail.
            new VpnPreferences(mApp).setEmail(null);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.onClick(main.findViewById(R.id.btnInstallEncryption));
            // Confirms the dialog that the install button opens.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnFirstButton).performClick();
            // Runs queued requests until the failure toast shows.
            TestSupport.runRequestsUntil(() -> mApp.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
            // Exactly one request reaches the server, so the attempt is made once and not
            // repeated.
            assertEquals(1, server.received("downloadNRemoveCert").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void preIcsInstallCountsOnlyOnceTheInstallerSucceeds() throws Exception {
        StandInServer server = TestSupport.startServer();
        // Switches to the pre-ICS path, where the installer's outcome comes back as an activity
        // result.
        TestSupport.setIcs(false);
        try {
            TestSupport.signIn(mApp);
            VpnPreferences preferences = new VpnPreferences(mApp);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            ShadowActivity.IntentForResult installer = install(main);

            // The user cancels the installer: the certificate doesn't count as installed.
            controller.pause();
            // The pause and resume around the result mirror a device, where the result arrives
            // while the activity is paused.
            shadowOf(main).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
            controller.resume();
            assertFalse(preferences.getCertIsInstall());

            controller.pause();
            // An OK result with the install request code is what marks the certificate as
            // installed.
            main.onActivityResult(CertApi.REQUEST_INSTALL_CERT, Activity.RESULT_OK, null);
            controller.resume();
            assertTrue(preferences.getCertIsInstall());
        } finally {
            TestSupport.setIcs(true);
            server.stop();
        }
    }

    /** Taps install and confirms, until the installer starts. */
    private static ShadowActivity.IntentForResult install(MainActivity main) throws Exception {
        main.onClick(main.findViewById(R.id.btnInstallEncryption));
        return TestSupport.confirmUntilTheInstaller(main);
    }

    @Test
    public void preIcsManagersAndActorConnectAndDisconnect() throws Exception {
        TestSupport.signIn(mApp);
        // On a Wi-Fi-only device, which has no mobile network info.
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Clearing the mobile info means the connect path must work when the mobile network info
        // is null.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        VpnPreferences preferences = new VpnPreferences(mApp);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Without a certificate: through the l2tp activities. (Their bind of the 2.x host's VPN
        // service by action is refused on SDK 35, which takes only explicit service intents.)
        new VpnFroyo(activity).connect(activity, VpnConnectionManager.ConnectType.SCREEN_ON);
        shadowOf(Looper.getMainLooper()).idle();
        Intent connect = shadowOf(activity).getNextStartedActivity();
        // Only the started intent is checked; Robolectric records it without launching the
        // activity.
        assertEquals(ConnectActivity.class.getName(), connect.getComponent().getClassName());
        new VpnFroyo(activity).disconnectWidget(activity);
        Intent disconnect = shadowOf(activity).getNextStartedActivity();
        assertEquals(DisconnectActivity.class.getName(), disconnect.getComponent().getClassName());

        // With a certificate: the keystore is unlocked, so the reconnect service starts 2 s later.
        VpnFroyoWithCert withCert = new VpnFroyoWithCert(activity);
        withCert.connect(activity, VpnConnectionManager.ConnectType.FROM_USER);
        // Idling 2 s of main-looper time covers the delay before VpnControlService is started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(VpnControlService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        withCert.disconnect(activity);
        // A user disconnect sets cantConnect, which holds automatic reconnects off.
        assertTrue(preferences.getCantConnect());

        // The actor the 2.x controller connects through: the host service reports to InitConnection.
        VpnProfile profile = new VpnManager(mApp).createVpnProfile(VpnType.L2TP_IPSEC);
        profile.setName(Util.VPN_NAME);
        AuthenticationActor actor = new AuthenticationActor(mApp, profile);
        // The account number serves as both username and password here.
        actor.connectWithUsername(TestSupport.ACCOUNT, TestSupport.ACCOUNT);
        shadowOf(Looper.getMainLooper()).idle();
        // The host service's report reaches InitConnection, which stores the connected state read
        // here.
        assertTrue(preferences.isConnect());
        actor.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences.isConnect());
    }
}
