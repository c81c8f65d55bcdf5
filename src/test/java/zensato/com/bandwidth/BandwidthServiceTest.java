/*
 * Drives BandwidthService under Robolectric by broadcasting a VPN connect, taking the service
 * start that broadcast requests, and running that service against faked TrafficStats counters.
 * Each accounting test seeds counters through BandwidthHelper, lets one pass run, then reads the
 * helper's stored values back. connectAndRunPass sets the baseline counters before the broadcast
 * and the growth after it, so the pass sees only the growth. The last test writes an account whose
 * billing day is today to the database, schedules the check alarm and fires it to reset the mobile
 * count.
 */
package zensato.com.bandwidth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.vpn.VpnState;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.model.Account;
import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

/** BandwidthService's accounting and limits while connected; the billing-day alarm and reset. */
@RunWith(RobolectricTestRunner.class)
public class BandwidthServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Counters kept for TestSupport.ACCOUNT; the assertions expect the service to charge this
     * account.
     */
    private BandwidthHelper mHelper;

    @Before
    public void setUp() {
        TestSupport.signIn(mApp);
        new VpnPreferences(mApp).setPowerOn(true);
        new Preferences(mApp).setDataCompress(false);
        mHelper = new BandwidthHelper(mApp, TestSupport.ACCOUNT);
    }

    /** Connects as the VPN service reports it, which starts BandwidthService; runs its first pass. */
    private void connectAndRunPass(int totalGrowth, int mobileGrowth, BooleanSupplier done)
            throws InterruptedException {
        // Baseline counters at connect time, so the pass measures growth from 1000 total bytes and
        // 100 mobile bytes.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(100);
        mApp.sendBroadcast(new Intent("vpn.connectivity").putExtra("profile_name", Util.VPN_NAME)
                .putExtra("connection_state", VpnState.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start request, so the recorded intent is used below to
        // build and run the service itself.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(BandwidthService.class.getName(), started.getComponent().getClassName());
        // Traffic added after the connect but before the first pass, for example 3000 total and
        // 800 mobile bytes in the charging test.
        ShadowTrafficStats.setTotalRxBytes(1000 + totalGrowth);
        ShadowTrafficStats.setMobileRxBytes(100 + mobileGrowth);
        Robolectric.buildService(BandwidthService.class, started).create().startCommand(0, 1);
        // The condition is polled every 50 ms for at most 200 × 50 ms = 10 s. A timeout does not
        // fail here; it falls through to the assertions, which then report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        // Runs work that the pass posted back to the main thread, such as a notification.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastNotificationTitle() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // This is the first posted notification; if none was posted, get(0) throws and the test
        // fails.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void chargesTrafficWhileConnected() throws InterruptedException {
        mHelper.setOcsBandwidth(10000);
        mHelper.setMobileBandwidth(0);
        // Done once the mobile start mark reaches 100 + 800 = 900, meaning the pass has recorded
        // the new mobile counter.
        connectAndRunPass(3000, 800, () -> mHelper.getStartMobileBW() == 900);
        // The 3000 bytes of total growth are charged against 10000, giving 7000. The 800 mobile
        // bytes go to both mobile counters.
        assertEquals(7000, mHelper.getOcsBandwidth());
        assertEquals(800, mHelper.getMobileBandwidth());
        assertEquals(800, mHelper.getUsageConnectVPNBandwidth());
        new VpnPreferences(mApp).setConnect(false);
    }

    @Test
    public void cellularLimitOnMobileDisconnects() throws InterruptedException {
        new Preferences(mApp).setCellularDataLimit("1Mb");
        // 2 MiB is already counted against a 1 MiB (1048576-byte) limit, so 10 bytes of growth is
        // enough to be over it.
        mHelper.setMobileBandwidth(2L * 1024 * 1024);
        VpnPreferences preferences = new VpnPreferences(mApp);
        connectAndRunPass(10, 10, preferences::getCantConnect);
        assertEquals(mApp.getString(R.string.notification_cellular_limited), lastNotificationTitle());
        // The disconnect holds reconnecting off for a while.
        assertTrue(preferences.getCantConnect());
    }

    @Test
    public void cellularLimitWithNoActiveNetworkKeepsCounting() throws InterruptedException {
        new Preferences(mApp).setCellularDataLimit("1Mb");
        mHelper.setMobileBandwidth(2L * 1024 * 1024);
        // Clearing the active network is the one difference from the disconnect test above.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Mobile tx is pinned at 0, so only rx moves the mobile mark: 100 + 10 = 110.
        ShadowTrafficStats.setMobileTxBytes(0);
        connectAndRunPass(10, 10, () -> mHelper.getStartMobileBW() == 110);
        // Over no network the limit doesn't stop the VPN, and the next pass runs 10 s later.
        ShadowTrafficStats.setMobileRxBytes(150);
        // Advancing 11 s gets past the 10 s delay, so the next pass runs and should read rx as
        // 150.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        for (int i = 0; i < 200 && mHelper.getStartMobileBW() != 150; i++)
            Thread.sleep(50);
        assertEquals(150, mHelper.getStartMobileBW());
        assertFalse(new VpnPreferences(mApp).getCantConnect());
        new VpnPreferences(mApp).setConnect(false);
    }

    @Test
    public void helpersOfTwoAccountsKeepTheirOwnCounters() {
        // A second account number; values written through one helper must not show up in the
        // other.
        BandwidthHelper other = new BandwidthHelper(mApp, "1000002");
        mHelper.setMobileBandwidth(700);
        other.setMobileBandwidth(5);
        assertEquals(700, mHelper.getMobileBandwidth());
        assertEquals(5, other.getMobileBandwidth());
    }

    @Test
    public void billingDayAlarmAtOneMinutePastMidnightResetsTheMobileCount() {
        DatabaseManagement database = new DatabaseManagement(mApp);
        database.open();
        Account account = new Account();
        account.email = TestSupport.EMAIL;
        account.ocsNumber = TestSupport.ACCOUNT;
        // The billing day is today's day of the month, so firing the alarm now counts as reaching
        // the billing day.
        account.billingDate = Calendar.getInstance().get(Calendar.DATE);
        database.insert(account);
        database.close();
        mHelper.setMobileBandwidth(12345);

        CheckAndResetDateReceiver.setCheckAlarm(mApp);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // Both day-of-year values come from the same Calendar arithmetic, so this holds across
        // month and year ends; on 31 December, for example, both are day 1.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(1, at.get(Calendar.MINUTE));

        // Delivers the alarm's intent as if its time had come; idling lets the receiving code run.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mHelper.getMobileBandwidth());
        // After the reset, exactly one check alarm remains scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
