/*
 * Signs in, sets local Wi-Fi and cellular counters through BandwidthHelper, and opens
 * ProfileActivity from MainActivity's menu with a StandInServer running. The server refuses the
 * getStatistics refresh. The test then passes onRequestFinished a success Bundle it built itself,
 * for a request it added to mRequestList, and checks the fields the screen shows. Each of the
 * three buttons fetches an auto-login link and opens it with an ACTION_VIEW intent, including when
 * the answer arrives while the screen is paused.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.velritro.data.requestmanager.BaseRequestFactory;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.bandwidth.BandwidthHelper;

/** Profile opened from the menu: the refused refresh, the figures a passed one shows, and the three auto-login links. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void forgetEarlierTests() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void refusedRefreshShowsNothingAPassedOneShowsTheFiguresAndLinksOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        BandwidthHelper bandwidth = new BandwidthHelper(app, TestSupport.ACCOUNT);
        // These counters give the figures checked below: 1200000000 + 300000000 = 1500000000 shown
        // as "  1.50 Gb", and 300000000 shown as "300.00 Mb". Each figure is padded to nine
        // characters.
        bandwidth.setWifiConnectVPNBandwidth(1200000000L);
        bandwidth.setUsageConnectVPNBandwidth(300000000L);
        StandInServer server = TestSupport.startServer();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(BaseActivity.MENU_PROFILE);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
            ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
            final ProfileActivity activity = controller.get();

            // The statistics refresh is refused by the stand-in: nothing is stored or shown.
            TestSupport.runRequestsUntil(() -> !server.received("getStatistics").isEmpty() && !activity.mProgressDialog.isShowing());
            assertEquals(TestSupport.ACCOUNT, server.received("getStatistics").get(0).get("license"));
            // The refused refresh stored nothing, so the field is empty and the manage-account
            // button stays disabled.
            assertEquals("", text(activity, R.id.tvAccountNumber));
            assertFalse(activity.findViewById(R.id.btnManageMyAccount).isEnabled());

            // A refresh that passes stores the account fields and shows them with the local counters.
            Request refresh = BaseRequestFactory.getStatisticRequest();
            activity.mRequestList.add(refresh);
            Bundle result = new Bundle();
            // The boolean "type" set to true marks the answer as passed; the other keys carry the
            // account fields to show.
            result.putBoolean("type", true);
            result.putString("account_number", TestSupport.ACCOUNT);
            result.putString("account_status", "Active");
            result.putString("expiration_date", "Jan 1, 2099");
            activity.onRequestFinished(refresh, result);
            assertEquals(TestSupport.ACCOUNT, text(activity, R.id.tvAccountNumber));
            assertEquals("Active", text(activity, R.id.tvAccountStatus));
            assertEquals("Jan 1, 2099", text(activity, R.id.tvExpirationDate));
            // The email comes from the sign-in, not from the result Bundle.
            assertEquals(TestSupport.EMAIL, text(activity, R.id.tvUserEmail));
            assertEquals("  1.50 Gb", text(activity, R.id.tvBwdConsumed));
            assertEquals("  1.20 Gb", text(activity, R.id.tvWifiConsumed));
            assertEquals("300.00 Mb", text(activity, R.id.tv3gConsumed));
            assertTrue(activity.findViewById(R.id.btnManageMyAccount).isEnabled());

            // Renew, upgrade and manage-account each fetch the auto-login link and open it.
            String link = server.base() + "/autologin?license=" + TestSupport.ACCOUNT + "&goto=clientarea.php";
            for (int button : new int[] { R.id.btnRenewNow, R.id.btnUpgradeNow, R.id.btnManageMyAccount }) {
                activity.findViewById(button).performClick();
                // The lambda can assign the one-element array, and the condition keeps the first
                // intent it sees because getNextStartedActivity removes it from the queue.
                final Intent[] opened = new Intent[1];
                TestSupport.runRequestsUntil(() -> opened[0] != null || (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
                assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
                assertEquals(link, opened[0].getDataString());
            }
            // One link fetch per button, three in all.
            assertEquals(3, server.received("autoLoginToWHMCS").size());

            // A link that arrives while the screen is paused opens when it comes back.
            activity.findViewById(R.id.btnRenewNow).performClick();
            // The screen pauses right after the click, so the link answer arrives while it is
            // paused.
            controller.pause();
            TestSupport.runRequestsUntil(() -> server.received("autoLoginToWHMCS").size() == 4
                    && TestSupport.noneRunning(activity.mRequestList));
            controller.resume();
            // Once the screen resumes, the link that was held back is opened.
            assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            server.stop();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
