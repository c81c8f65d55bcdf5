/*
 * Covers how MainActivity shows mobile usage against the cellular limit, and the dialogs the
 * ON/OFF checkbox raises for low bandwidth or an expired account. Before each test, setUp starts
 * the server, clears static state and stores a signed-in user with a 1 Gb cellular limit, billing
 * day 1 and manual protection mode. Each test then seeds BandwidthHelper counters or preferences
 * and builds the activity. Mobile traffic comes from ShadowTrafficStats, and the server's
 * received() log shows which calls the app made.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.bandwidth.BandwidthHelper;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** MainActivity's bandwidth figures, the billing-day reset and the expiry notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class BandwidthTest {
    /**
     * Computed as int, 1048576, and widened to long, so multiples such as 100 * MB stay exact.
     */
    private static final long MB = 1024 * 1024;

    private Application mApp;
    private StandInServer mServer;
    private Preferences mPreferences;
    private BandwidthHelper mBandwidth;

    @Before
    public void signIn() throws Exception {
        mServer = TestSupport.startServer();
        mApp = TestSupport.freshApp();
        TestSupport.signIn(mApp);
        mPreferences = new Preferences(mApp);
        mPreferences.setFirstRun(true);
        mPreferences.setProtectionModeIsManual(true);
        mPreferences.setBillingDate("1", TestSupport.ACCOUNT);
        mPreferences.setCellularDataLimit("1Gb");
        mPreferences.setIsTrial("false");
        mBandwidth = new BandwidthHelper(mApp, TestSupport.ACCOUNT);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    @Test
    public void mobileTrafficCountsAgainstTheLimitUntilTheBillingDay() {
        // The expected 150.00 Mb is 100 stored, plus 40 received, plus 10 sent since a start of 0.
        // The expected 874.00 Mb is the 1 Gb limit, 1024 Mb, less 150. The saved 20 Mb shows up as
        // compression.
        mBandwidth.setUsageBandwidth(100 * MB);
        mBandwidth.setMobileBandwidthSaved(20 * MB);
        mBandwidth.setStartMobileBW(0);
        // The reset time is an hour ahead, so the first refresh counts usage instead of resetting
        // it.
        mBandwidth.setNextBillingResetTime(System.currentTimeMillis() + 3600000);
        // ShadowTrafficStats takes int values; 40 Mb and 10 Mb fit easily.
        ShadowTrafficStats.setMobileRxBytes((int) (40 * MB));
        ShadowTrafficStats.setMobileTxBytes((int) (10 * MB));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("150.00 Mb", text(activity, R.id.tv3gData));
        assertEquals("874.00 Mb", text(activity, R.id.tv3gDataLeft));
        assertEquals("20.00 Mb", text(activity, R.id.tvCompression));

        // The billing day passes: the next refresh starts the counters again.
        mBandwidth.setNextBillingResetTime(System.currentTimeMillis() - 1);
        // Ten seconds of looper time lets the screen's periodic refresh run. The traffic stats
        // still report 50 Mb, yet the used figure drops to 0, the full 1 Gb is left, and the next
        // reset time moves into the future.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("0.00 Mb", text(activity, R.id.tv3gData));
        assertEquals("1.00 Gb", text(activity, R.id.tv3gDataLeft));
        assertEquals("0.00 Mb", text(activity, R.id.tvCompression));
        assertTrue(mBandwidth.getNextBillingResetTime() > System.currentTimeMillis());
    }

    @Test
    public void lowBandwidthWarnsAndOffersTheUpgradeThroughTheAutoLoginLink() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The remaining bandwidth is set after the screen is built. The tap on cbONOFF is what
        // reacts to it.
        mBandwidth.setRemainBandwidth(50000);

        tap(activity.findViewById(R.id.cbONOFF));
        // On this path the stored login flag is cleared.
        assertFalse(new VpnPreferences(mApp).isLogin());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notif_paid_active_bw_reach),
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.btn_statistic_upgrade_now),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The expiration notice goes out through the request service, so service intents are
        // replayed until the server has logged the call. The call must carry the account as
        // "license", and the warn-sent preference becomes "true".
        TestSupport.runRequestsUntil(() -> !mServer.received("sendBandwidthExpirationNotice").isEmpty());
        assertEquals(TestSupport.ACCOUNT, mServer.received("sendBandwidthExpirationNotice").get(0).get("license"));
        assertEquals("true", mPreferences.getIsWarnSend());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The upgrade button first fetches the auto-login link, and the browser is started only
        // after the reply. peek leaves the intent in place for the next line.
        TestSupport.runRequestsUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The link points at the test server's base address, because startServer set ocs.server to
        // it.
        assertEquals(mServer.base() + "/autologin?license=" + TestSupport.ACCOUNT + "&goto=clientarea.php",
                site.getDataString());
    }

    @Test
    public void expiredAccountOffersRenewalWithoutWarning() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expiration date is moved into the past after setup, so the tap meets an expired
        // account. The warn-sent preference staying "false" shows that no bandwidth notice was
        // sent.
        mPreferences.setExpirationDate("Jan 1, 2020");

        tap(activity.findViewById(R.id.cbONOFF));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notif_paid_active_1_day),
                shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.btn_statistic_renew_now),
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("false", mPreferences.getIsWarnSend());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down and an up touch at (5, 5) through dispatchTouchEvent, as a finger would. It
     * then gives the looper 500 ms so the click handling and any dialog it opens can run.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

}
