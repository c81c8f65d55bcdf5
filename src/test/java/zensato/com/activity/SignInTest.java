/*
 * Checks sign-in on LoginActivity: the checks on each field, the request to the account service,
 * how its refusal is shown, and the fields that are remembered. Two tests run real requests
 * against the test server and poll with TestSupport.runRequestsUntil. The third sends nothing over
 * the network: it writes the account state into preferences and calls onRequestFinished with a
 * traffic result built by hand. Every outcome is read from the newest dialog's content view
 * through dialogMessage and compared with a string resource that has its final period removed.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** Sign-in on LoginActivity, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit makes a new instance for each test, so this field holds the application of the test
     * that is running.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void freshApp() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void validatesThenSendsAndShowsTheRefusal_rememberAndClear() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            EditText email = activity.findViewById(R.id.etEmailAddress);
            EditText account = activity.findViewById(R.id.etOCSAccountNumber);

            // With the form empty, the email is checked first.
            activity.findViewById(R.id.btnLogin).performClick();
            assertEquals(msg(R.string.msg_type_email), dialogMessage());
            email.setText(TestSupport.EMAIL);
            activity.findViewById(R.id.btnLogin).performClick();
            // With an email given, the missing account number is reported next.
            assertEquals(msg(R.string.msg_type_account_number), dialogMessage());
            // An address ending in "@" passes the empty checks but fails the format check.
            email.setText("first.user@");
            account.setText(TestSupport.ACCOUNT);
            activity.findViewById(R.id.btnLogin).performClick();
            assertEquals(msg(R.string.msg_type_verify_email), dialogMessage());

            email.setText(TestSupport.EMAIL);
            ((CheckBox) activity.findViewById(R.id.cbRemember)).setChecked(true);
            activity.findViewById(R.id.btnLogin).performClick();
            // The button is disabled while the request runs and enabled again once the refusal
            // shows.
            assertFalse(activity.findViewById(R.id.btnLogin).isEnabled());
            runRequests(activity, "The account service can't be reached: sign-in is refused");
            assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
            // A refusal records no login.
            assertFalse(new VpnPreferences(mApp).isLogin());

            // Clear empties only the fields on screen: a new LoginActivity still shows the
            // remembered email and account.
            activity.findViewById(R.id.btnClear).performClick();
            // Joining both fields gives "" only when both are empty, so one assertion covers both.
            assertEquals("", email.getText().toString() + account.getText());
            LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertEquals(TestSupport.EMAIL, ((EditText) again.findViewById(R.id.etEmailAddress)).getText().toString());
            assertEquals(TestSupport.ACCOUNT, ((EditText) again.findViewById(R.id.etOCSAccountNumber)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRefusalThatArrivesWhileTheScreenIsPausedShowsWhenItComesBack() throws Exception {
        StandInServer server = TestSupport.startServer();
        try {
            ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
            LoginActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.etEmailAddress)).setText(TestSupport.EMAIL);
            ((EditText) activity.findViewById(R.id.etOCSAccountNumber)).setText(TestSupport.ACCOUNT);
            activity.findViewById(R.id.btnLogin).performClick();
            // Paused right after the tap, so the answer arrives while the screen is not in front.
            controller.pause();
            // Waits until the server has received accountLogin and every request in the screen's
            // list has finished.
            TestSupport.runRequestsUntil(() -> server.received("accountLogin").size() == 1
                    && TestSupport.noneRunning(activity.mRequestList));
            controller.resume();
            // The refusal held back during the pause is shown once the screen resumes.
            assertEquals("The account service can't be reached: sign-in is refused", dialogMessage());
            assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void accountChecksAfterTheChain() {
        // What login() and the statistics step store; the traffic result is delivered below.
        VpnPreferences vpnPreferences = new VpnPreferences(mApp);
        vpnPreferences.setEmail(TestSupport.EMAIL);
        vpnPreferences.setAccountNumber(TestSupport.ACCOUNT);
        Preferences preferences = new Preferences(mApp);
        preferences.setAccountStatus("Active");
        preferences.setExpirationDate("Jan 1, 2020");
        // Built after the preferences are written, so the screen reads these values.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An expiry date in the past, with a large remaining value, gives the paid-but-not-active
        // notice.
        deliverTraffic(activity, "5000000000");
        assertEquals(msg(R.string.notif_paid_not_active), dialogMessage());
        preferences.setExpirationDate("Jan 1, 2099");
        // With a future expiry date, a remaining value of 900000 gives the bandwidth-reached
        // notice.
        deliverTraffic(activity, "900000");
        assertEquals(msg(R.string.notif_paid_active_bw_reach), dialogMessage());
        preferences.setAccountStatus("Suspended");
        // Suspended status, with the same large remaining value as the first case, gives the
        // account-not-active notice.
        deliverTraffic(activity, "5000000000");
        assertEquals(msg(R.string.notif_paid_account_not_active), dialogMessage());
        // None of the three failing cases records a login.
        assertFalse(vpnPreferences.isLogin());

        preferences.setAccountStatus("Active");
        deliverTraffic(activity, "5000000000");
        // Active status, a future date and a large remaining value pass every check: the login is
        // stored, MainActivity starts and the screen finishes.
        assertTrue(vpnPreferences.isLogin());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The traffic-usage result as the request manager hands it to the screen's listener. */
    private static void deliverTraffic(LoginActivity activity, String remaining) {
        Request request = BaseRequestFactory.getTrafficUsageRequest();
        // Added to mRequestList first, as a request the screen started itself would be, before its
        // result is delivered.
        activity.mRequestList.add(request);
        Bundle result = new Bundle();
        // Only the remaining bandwidth changes between calls; the type flag and total usage stay
        // the same.
        result.putBoolean("type", true);
        result.putString("total_usage", "1000");
        result.putString("remaining_bandwidth", remaining);
        activity.onRequestFinished(request, result);
    }

    /** The message as the dialog shows it (without its final period). */
    private String msg(int id) {
        // The pattern removes only one period at the very end; a message without one is returned
        // unchanged.
        return mApp.getString(id).replaceAll("\\.$", "");
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogContent);
        // Returns null when the latest dialog has no content view, so polling callers keep waiting
        // instead of failing.
        return message == null ? null : message.getText().toString();
    }

    /** Runs the started request services until the expected message shows (at most 10 s). */
    private void runRequests(LoginActivity activity, String expected) throws Exception {
        // Polls until the newest dialog shows exactly the expected text.
        TestSupport.runRequestsUntil(() -> expected.equals(dialogMessage()));
    }
}
