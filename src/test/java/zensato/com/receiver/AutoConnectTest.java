/*
 * Checks when the app's receivers restart the VPN. Each test broadcasts a system action and looks
 * at which service, if any, was started once the main looper's clock has moved on. setUp signs in,
 * powers the VPN on and sets first-connect; each test then changes that base state. The mode, the
 * power switch, the connected flag and the available networks are varied across boot, screen-on,
 * user-present and connectivity actions. One pre-ICS boot test runs VpnControlService to a
 * connected state in a new process, and a final test checks the shutdown byte count.
 */
package zensato.com.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import zensato.com.TestSupport;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn.VpnControlService;

/** Boot, connectivity change and screen-on reconnect when the settings and stored state say so. */
@RunWith(RobolectricTestRunner.class)
public class AutoConnectTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private Preferences mPreferences;

    @Before
    public void setUp() {
        TestSupport.signIn(mApp);
        new VpnPreferences(mApp).setPowerOn(true);
        mPreferences = new Preferences(mApp);
        mPreferences.setFirstConnect(true);
    }

    /** Sends the broadcast as the system does, then lets queued work run for the given time. */
    private String reconnectAfter(String action, int seconds) {
        // Broadcast as the system would send it, with no extras.
        mApp.sendBroadcast(new Intent(action));
        // idleFor advances the main looper's fake clock, so any delayed reconnect due within that
        // time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // getNextStartedService removes what it returns, so each call sees only the starts made
        // since the previous call.
        Intent started = shadowOf(mApp).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootReconnectsUnlessManualWithoutAutoOnPowerOn() {
        mPreferences.setProtectionModeIsManual(true);
        // Manual mode alone blocks the boot reconnect; turning on auto-when-power-on below enables
        // it.
        assertNull(reconnectAfter(Intent.ACTION_BOOT_COMPLETED, 1));
        mPreferences.setAutoWhenPowerOn(true);
        assertEquals(VpnControlService.class.getName(), reconnectAfter(Intent.ACTION_BOOT_COMPLETED, 1));
    }

    @Test
    public void preIcsBootConnectsWithTheCertificateInAProcessWithNoScreen() throws Exception {
        TestSupport.setIcs(false);
        try {
            VpnPreferences vpnPreferences = new VpnPreferences(mApp);
            // This stored certificate state is what the boot path reads to choose the certificate
            // connect.
            vpnPreferences.setCertIsInstall(true);
            vpnPreferences.setIpWithCert("192.0.2.21");
            vpnPreferences.setId(Util.VPN_NAME);
            mPreferences.setProtectionModeIsManual(false);
            // A screen saved the profile before; then a new process, where no screen is created.
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            new VpnFroyoWithCert(screen).createVpnProfile("192.0.2.21");
            // A new application stands for the later process, in which no screen is created.
            TestSupport.freshApp();
            // The default hostname verifier before connecting, kept so it can be compared
            // afterwards.
            HostnameVerifier hostCheck = HttpsURLConnection.getDefaultHostnameVerifier();

            assertEquals(VpnControlService.class.getName(), reconnectAfter(Intent.ACTION_BOOT_COMPLETED, 1));
            // As on a device, an unbind does not call the connection's onServiceDisconnected.
            shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
            // Runs the service that the boot requested, driving the connect to completion.
            Robolectric.buildService(VpnControlService.class).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(vpnPreferences.isConnect());
            // The connect leaves the host checks of HTTPS connections as they were.
            assertSame(hostCheck, HttpsURLConnection.getDefaultHostnameVerifier());
        } finally {
            TestSupport.setIcs(true);
        }
    }

    @Test
    public void connectivityChangeReconnectsThirtySecondsLater() {
        // At 29 s nothing has started. Two more seconds put the clock at 31 s, past the 30 s
        // delay.
        assertNull(reconnectAfter(ConnectivityManager.CONNECTIVITY_ACTION, 29));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(VpnControlService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        // Powered off by the user: no reconnect.
        new VpnPreferences(mApp).setPowerOn(false);
        // Once powered off, nothing starts even after the full 31 s.
        assertNull(reconnectAfter(ConnectivityManager.CONNECTIVITY_ACTION, 31));
    }

    @Test
    public void screenOnReconnectsOnlyWhenIdle() {
        assertEquals(VpnControlService.class.getName(), reconnectAfter(Intent.ACTION_SCREEN_ON, 1));
        // Already connected, so unlocking the screen starts nothing.
        new VpnPreferences(mApp).setConnect(true);
        assertNull(reconnectAfter(Intent.ACTION_USER_PRESENT, 1));
    }

    @Test
    public void reconnectsWithoutAMobileRadioOrWithoutWifi() {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Wi-Fi only: the mobile network info is null.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(VpnControlService.class.getName(), reconnectAfter(Intent.ACTION_SCREEN_ON, 1));
        // Next, mobile only with no Wi-Fi info; screen-on, boot and connectivity change must all
        // still reconnect.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertEquals(VpnControlService.class.getName(), reconnectAfter(Intent.ACTION_SCREEN_ON, 1));
        assertEquals(VpnControlService.class.getName(), reconnectAfter(Intent.ACTION_BOOT_COMPLETED, 1));
        // 31 s gets past the 30 s delay that a connectivity change waits.
        assertEquals(VpnControlService.class.getName(), reconnectAfter(ConnectivityManager.CONNECTIVITY_ACTION, 31));
    }

    @Test
    public void shutdownAddsTheMobileByteCountToTheSavedTotal() {
        BandwidthHelper helper = new BandwidthHelper(mApp, TestSupport.ACCOUNT);
        // The 500 saved bytes plus 150 rx and 50 tx must add up to 700 after shutdown.
        helper.setTotalMobileBandwidth(500);
        ShadowTrafficStats.setMobileRxBytes(150);
        ShadowTrafficStats.setMobileTxBytes(50);
        mApp.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(700, helper.getTotalMobileBandwidth());
    }
}
