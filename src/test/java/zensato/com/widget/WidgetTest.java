/*
 * Robolectric tests that drive ShortcutProvider through broadcasts and check the drawable its
 * switch button shows and what a tap starts. The tests write state into VpnPreferences before
 * sending an update or a tap. Robolectric only records started services and activities, so the
 * tests take them from the application's shadow and run them by hand. The last test follows two
 * taps through VpnServiceForWidget, ICSConnectActivity and OcsVpnService, until the tunnel is up
 * and then down.
 */
package zensato.com.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowVpnService;

import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.activity.LoginActivity;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.ICSConnectActivity;
import zensato.com.vpn4.OcsVpnApi;
import zensato.com.vpn4.OcsVpnService;

/** The home-screen widget: its update draws the state, its tap toggles the VPN. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Every broadcast is sent through this application, and its shadow is where started services
     * and activities are read back.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Idling the main looper delivers the queued broadcast, so ShortcutProvider has run before the
     * caller reads what it started.
     */
    private void tap() {
        mApp.sendBroadcast(new Intent("vpn4all.com.VPN_CONTROL").setClass(mApp, ShortcutProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the views the shadow manager built for the widget id and returns the resource the
     * switch image was created from, so assertions can compare it with R.drawable constants.
     */
    private int switchDrawable(ShadowAppWidgetManager widgets, int id) {
        ImageView image = widgets.getViewFor(id).findViewById(R.id.switchButton);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void updateDrawsTheStateOfEveryPlacedWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(mApp);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int[] ids = widgets.createWidgets(ShortcutProvider.class, R.layout.widget_layout, 2);
        new VpnPreferences(mApp).setConnecting(true);

        // The update names only the first widget, yet both are checked below: the provider redraws
        // every placed widget, not just the ids in the extra.
        mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(mApp, ShortcutProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[0]}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.connecting_widget, switchDrawable(widgets, ids[0]));
        assertEquals(R.drawable.connecting_widget, switchDrawable(widgets, ids[1]));

        // On ICS the stored "connected" gives way to the live tunnel check: no tun route, off.
        new VpnPreferences(mApp).setConnecting(false);
        new VpnPreferences(mApp).setConnect(true);
        // A direct call rather than a broadcast, so the assertion follows without idling the
        // looper.
        ShortcutProvider.updateAllWidgets(mApp);
        assertEquals(R.drawable.off_widget, switchDrawable(widgets, ids[0]));
    }

    @Test
    public void tapWhenSignedOutOpensSignIn() {
        tap();
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Sign-in must start with the clear-task flag set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void tapConnectsWhenIdleAndDisconnectsWhenConnecting() {
        TestSupport.signIn(mApp);
        tap();
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(VpnServiceForWidget.class.getName(), service.getComponent().getClassName());
        // Flags 0 and start id 1; the command run here is what starts the connect screen checked
        // next.
        Robolectric.buildService(VpnServiceForWidget.class, service).create().startCommand(0, 1);
        Intent connect = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ICSConnectActivity.class.getName(), connect.getComponent().getClassName());

        // A second tap while connecting disconnects, and taps wait until the lock-out ends.
        VpnPreferences preferences = new VpnPreferences(mApp);
        preferences.setConnecting(true);
        tap();
        Robolectric.buildService(VpnServiceForWidget.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 2);
        // While connecting, the tap's command sets the lock-out and starts no connect screen.
        assertTrue(preferences.getCantConnect());
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        // Seven seconds of main-looper time is enough for the lock-out to lift.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
        assertTrue(!preferences.getCantConnect());
    }

    @Test
    public void placedWidgetTapsSwitchTheTunnelOnAndOff() throws Exception {
        TestSupport.freshApp();
        TestSupport.signIn(mApp);
        VpnPreferences preferences = new VpnPreferences(mApp);
        // A documentation-range address, so no real server is named.
        preferences.setIpWithCert("192.0.2.21");
        preferences.setId(Util.VPN_NAME);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(mApp));
        int id = widgets.createWidgets(ShortcutProvider.class, R.layout.widget_layout, 1)[0];
        // The user consented to the VPN before.
        ShadowVpnService.setPrepareResult(null);

        tap();
        Robolectric.buildService(VpnServiceForWidget.class, shadowOf(mApp).getNextStartedService())
                .create().startCommand(0, 1);
        Robolectric.buildActivity(ICSConnectActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        Intent[] tunnel = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled for, since a lambda
        // cannot assign a local variable.
        TestSupport.waitFor(() -> (tunnel[0] = shadowOf(mApp).getNextStartedService()) != null);
        assertEquals(OcsVpnService.class.getName(), tunnel[0].getComponent().getClassName());
        Robolectric.buildService(OcsVpnService.class, tunnel[0]).create().startCommand(0, 1);
        // The CONNECTED broadcast redraws the widget from the host's routes: the tunnel is up.
        TestSupport.waitFor(preferences::isConnect);
        // Runs what the main looper still holds, so the redraw is done before the drawable is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.isConnect());
        assertEquals(R.drawable.on_widget, switchDrawable(widgets, id));

        tap();
        Robolectric.buildService(VpnServiceForWidget.class, TestSupport.nextStarted(VpnServiceForWidget.class))
                .create().startCommand(0, 2);
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
        // Both the live route and the stored flag must clear before the test goes on.
        TestSupport.waitFor(() -> !OcsVpnApi.isTunRoute() && !preferences.isConnect());
        assertFalse(OcsVpnService.mServerRunning);
    }
}
