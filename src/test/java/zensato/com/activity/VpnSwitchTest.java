/*
 * Drives the VPN on and off through MainActivity's switch and checks what the service,
 * preferences, notifications and bound clients report. The @Before method signs in and writes the
 * server addresses, country, mode and limits that a country download would leave. switchOn then
 * taps the switch and grants the consent activity. It builds OcsVpnService from the intent the
 * screen started and waits until VpnPreferences reports connected. Every tap goes through tap(),
 * which idles the main looper for 500 ms so posted work runs. Later tests cover losing the
 * network, the Messenger protocol, a service with no tunnel, a missing server and a drag while
 * reconnecting is held off.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.bandwidth.BandwidthService;
import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.vpn4.NetworkStateReceiver;
import zensato.com.widget.ShortcutProvider;
import zensato.com.vpn4.OcsVpnApi;
import zensato.com.vpn4.OcsVpnService;

/** The VPN switched on and off from MainActivity's switch, as a signed-in user does. */
@RunWith(RobolectricTestRunner.class)
public class VpnSwitchTest {

    private Application mApp;
    private StandInServer mServer;
    private VpnPreferences mVpn;
    /**
     * Set only by switchOn, so it is null in tests that do not call it.
     */
    private OcsVpnService mService;

    @Before
    public void signIn() throws Exception {
        mServer = TestSupport.startServer();
        mApp = TestSupport.freshApp();
        TestSupport.signIn(mApp);
        // What the countries download leaves behind (BaseActivity.onLoadFinished).
        mVpn = new VpnPreferences(mApp);
        mVpn.setIpWithCert("192.0.2.21");
        mVpn.setIp("192.0.2.121");
        mVpn.setCountry("Netherlands");
        // The profile id is the app's own VPN name from Util.
        mVpn.setId(Util.VPN_NAME);
        Preferences preferences = new Preferences(mApp);
        preferences.setFirstRun(true);
        preferences.setProtectionModeIsManual(true);
        preferences.setBillingDate("1", TestSupport.ACCOUNT);
        preferences.setCellularDataLimit("1Gb");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Switches the VPN on from MainActivity's switch, the user granting consent, until connected. */
    private MainActivity switchOn() throws Exception {
        // The consent step below exists only on the ICS path, where VpnService.prepare asks for
        // it.
        assertTrue(OcsVpnApi.IS_ICS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.tvProtectionStatus);
        assertEquals(activity.getString(R.string.tv_not_active), status.getText().toString());

        // The first tap marks the VPN as connecting and shows "activating" while consent is
        // pending.
        tap(activity.findViewById(R.id.cbONOFF));
        // VpnService.prepare asks for the user's consent; the user grants it.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(mVpn.isConnecting());
        assertEquals(activity.getString(R.string.activating), status.getText().toString());
        // RESULT_OK for the consent request makes the screen start OcsVpnService; Robolectric only
        // records that start.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(OcsVpnService.class.getName(), started.getComponent().getClassName());
        // The test builds and starts the service itself from the recorded intent.
        mService = Robolectric.buildService(OcsVpnService.class, started).create().startCommand(0, 1).get();
        // Polls until the connect flag is stored; the connecting flag is cleared by then.
        TestSupport.waitFor(() -> mVpn.isConnect());
        assertFalse(mVpn.isConnecting());
        return activity;
    }

    @Test
    public void switchOnConnectsAndSwitchOffDisconnects() throws Exception {
        // With a widget placed, every connectivity broadcast redraws it from the host's routes.
        shadowOf(AppWidgetManager.getInstance(mApp)).createWidgets(ShortcutProvider.class, R.layout.widget_layout, 1);
        MainActivity activity = switchOn();
        TextView status = activity.findViewById(R.id.tvProtectionStatus);
        // While connected, the active time holds the moment of connecting and is not zero.
        assertTrue(mVpn.getActiveTime() > 0);
        // Connecting also starts BandwidthService.
        assertNotNull(TestSupport.nextStarted(BandwidthService.class));
        assertEquals(activity.getString(R.string.notification_connected), notificationText());
        // The timer counts from the stored moment of connecting, here taken back 125 s.
        mVpn.setActiveTime(mVpn.getActiveTime() - 125000);
        // Two more seconds of looper time put the timer at about 125 + 2 = 127 s, shown as 02:07;
        // the pattern allows 02:05 to 02:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(status.getText().toString().matches("02:0[5-9]"));

        // The second tap clears the connect flag at once.
        tap(activity.findViewById(R.id.cbONOFF));
        assertFalse(mVpn.isConnect());
        // The native packet loop ends and the service's DISCONNECTING broadcast stops the accounting.
        TestSupport.waitFor(() -> BandwidthService.class.getName().equals(stoppedService()));
        assertFalse(OcsVpnService.mServerRunning);
        assertEquals(activity.getString(R.string.tv_not_active), status.getText().toString());
        // Disconnecting sets the active time back to 0.
        assertEquals(0, mVpn.getActiveTime());
        assertEquals(activity.getString(R.string.notification_not_running), notificationText());
    }

    @Test
    public void losingEveryNetworkEndsTheTunnel() throws Exception {
        MainActivity activity = switchOn();
        // The watcher the service starts with the tunnel hears the system's connectivity broadcast.
        Intent watcher = TestSupport.nextStarted(NetworkStateReceiver.class);
        assertNotNull(watcher);
        // The watcher is created so it receives the broadcast sent next.
        Robolectric.buildService(NetworkStateReceiver.class, watcher).create();
        // EXTRA_NO_CONNECTIVITY set to true reports that no network of any kind is left.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        TestSupport.waitFor(() -> activity.getString(R.string.tv_not_active).equals(
                ((TextView) activity.findViewById(R.id.tvProtectionStatus)).getText().toString()));
        assertFalse(OcsVpnService.mServerRunning);
        assertFalse(mVpn.isConnect());
    }

    @Test
    public void aBoundScreenGetsTheTunnelStatusAndLaterTheStopNotice() throws Exception {
        MainActivity activity = switchOn();
        // Holds the what codes of the replies in the order they arrive.
        List<Integer> replies = new CopyOnWriteArrayList<Integer>();
        Messenger screen = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        });
        // Binding directly with an empty intent gives the service's Messenger binder.
        Messenger service = new Messenger(mService.onBind(new Intent()));
        // Registers the screen, then asks for the status; the only reply expected is
        // MSG_STATUS_RUN.
        for (int what : new int[] {OcsVpnService.MSG_REGISTER_CLIENT, OcsVpnService.MSG_STATUS_SERVER}) {
            Message message = Message.obtain(null, what);
            message.replyTo = screen;
            service.send(message);
        }
        // Idling the main looper delivers the messages queued in both directions.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(OcsVpnService.MSG_STATUS_RUN), replies);

        tap(activity.findViewById(R.id.cbONOFF));
        // Switching off sends MSG_STOPPED_SERVER to the registered client.
        TestSupport.waitFor(() -> replies.contains(OcsVpnService.MSG_STOPPED_SERVER));
        Message unregister = Message.obtain(null, OcsVpnService.MSG_UNREGISTER_CLIENT);
        unregister.replyTo = screen;
        service.send(unregister);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service as the system runs it when establish gives no tunnel (no consent, or revoked). */
    public static class NoTunnelService extends OcsVpnService {
        /**
         * Left empty so no tunnel interface is opened.
         */
        @Override
        public void openTun(String address) {
        }
    }

    @Test
    public void aStartWithoutATunnelShowsTheErrorAndStops() {
        // Built and started with no intent from the screen.
        ServiceController<NoTunnelService> service = Robolectric.buildService(NoTunnelService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
        // The service stops itself after showing the error.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(OcsVpnService.mServerRunning);
    }

    @Test
    public void connectingWithoutAServerEndsSwitchedOff() throws Exception {
        // An empty certificate server address leaves the engine no host to connect to.
        mVpn.setIpWithCert("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(activity.findViewById(R.id.cbONOFF));
        // The engine finds no host: the DISCONNECTING broadcast turns the switch back off.
        TestSupport.waitFor(() -> activity.getString(R.string.tv_not_active).equals(
                ((TextView) activity.findViewById(R.id.tvProtectionStatus)).getText().toString()));
        assertFalse(mVpn.isConnecting());
        assertFalse(mVpn.isConnect());
        // No consent request was made, since the failure came first.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // The static connecting flag is cleared only after the failure, so the test polls for it.
        TestSupport.waitFor(() -> !OcsVpnApi.isConnecting);
    }

    @Test
    public void aDragRightWhileReconnectingIsHeldOffLeavesTheSwitchOff() {
        // Set so that connecting again is held off.
        mVpn.setCantConnect(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.cbONOFF);
        // Switch width minus knob width gives the distance the knob can slide.
        float travel = button.getWidth() - activity.findViewById(R.id.circle_view).getMeasuredWidth();
        assertTrue(travel > 0);
        // Pressed, then dragged three quarters of the way and released: past the midpoint.
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 5, 0));
        // After 300 ms the finger is at three quarters of the travel.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, travel * 3 / 4, 5, 0));
        // Lets 100 ms of posted work run between the move and the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, travel * 3 / 4, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.getString(R.string.tv_not_active),
                ((TextView) activity.findViewById(R.id.tvProtectionStatus)).getText().toString());
        // The knob's left padding is back at 0, meaning it returned to the off position.
        assertEquals(0, activity.findViewById(R.id.circle_view).getPaddingLeft());
    }

    private String stoppedService() {
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        return stopped == null ? null : stopped.getComponent().getClassName();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 101 and fails if there is none.
        Notification notification = shadowOf(manager).getNotification(101);
        assertNotNull(notification);
        // String.valueOf gives "null" rather than throwing when the notification has no text.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
