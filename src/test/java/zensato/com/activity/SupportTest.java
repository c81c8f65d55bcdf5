/*
 * Exercises SupportActivity, reached from AboutActivity's options menu, against a test server
 * started before each test and stopped after it. Most tests sign in when the screen needs an
 * account, tap a button, then run the request services with TestSupport.runRequestsUntil until a
 * toast, a dialog or a started activity shows the outcome. Requests the server received are read
 * back by name as maps of their parameters. Two tests switch TestSupport.setIcs off to cover the
 * certificate row and the installer result. They switch it back on in finally, so later tests
 * start from the default.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.cert.CertApi;
import zensato.com.util.DialogControl;
import zensato.com.util.LogFile;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** The support screen, opened from the options menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    /**
     * Set in setUp for each test and used by the helpers that read strings and system services.
     */
    private Application mApp;
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // freshApp returns the application it has just reset.
        mApp = TestSupport.freshApp();
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void sendLogUploadsSupportAndLogFilesAndClearLogEmptiesIt() throws Exception {
        TestSupport.signIn(mApp);
        // A known line is written to the log so the upload can be checked for it.
        LogFile.writeLog("connection refused by peer");
        SupportActivity support = open();

        support.findViewById(R.id.btnSendLog).performClick();
        // Waits for both the upload and a toast, because the toast comes only after the answer.
        TestSupport.runRequestsUntil(() -> mServer.received("addLogTicket").size() == 1
                && ShadowToast.getTextOfLatestToast() != null);
        Map<String, String> upload = mServer.received("addLogTicket").get(0);
        assertEquals(TestSupport.ACCOUNT, upload.get("license"));
        // support_file carries the device and user details, including the signed-in email.
        assertTrue(upload.get("support_file").contains("USER EMAIL ADDRESS: " + TestSupport.EMAIL));
        assertTrue(upload.get("log_file").contains("connection refused by peer"));
        assertEquals(mApp.getString(R.string.log_support_success), ShadowToast.getTextOfLatestToast());
        // The button is enabled again once the answer has come.
        assertTrue(support.findViewById(R.id.btnSendLog).isEnabled());

        // On a device without mobile data, which has no mobile network info.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // With no mobile network info, the support file is still built and reports the mobile
        // state as DISCONNECTED.
        support.findViewById(R.id.btnSendLog).performClick();
        // The second toast marks the answer to the second upload.
        TestSupport.runRequestsUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, mServer.received("addLogTicket").size());
        assertTrue(mServer.received("addLogTicket").get(1).get("support_file").contains("MOBILE state: DISCONNECTED"));

        support.findViewById(R.id.btnClearLog).performClick();
        // Clearing deletes the log file itself, then confirms in a dialog.
        assertFalse(new File(LogFile.pathToLogFile()).exists());
        assertEquals(mApp.getString(R.string.clear_diagnostic).replaceAll("\\.$", ""), dialogText());
    }

    @Test
    public void resendAccountNumberShowsSuccessThenRefusal() throws Exception {
        TestSupport.signIn(mApp);
        SupportActivity support = open();
        // The resend row shows when signed in; the signed-out test finds it hidden.
        assertEquals(View.VISIBLE, support.findViewById(R.id.rlResendACN).getVisibility());

        support.findViewById(R.id.btnResendACN).performClick();
        // dialogTitle gives "" until a DialogControl dialog is showing, so polling on equals can
        // go on until the success title appears.
        TestSupport.runRequestsUntil(() -> dialogTitle().equals(mApp.getString(R.string.notify_success)));
        // The success text is the resource text, a space, then the stored email.
        assertEquals(mApp.getString(R.string.sendmail_support_success) + " " + TestSupport.EMAIL, dialogText());

        // A changed account number makes the second request end with the error title.
        new VpnPreferences(mApp).setAccountNumber("9999999");
        support.findViewById(R.id.btnResendACN).performClick();
        TestSupport.runRequestsUntil(() -> dialogTitle().equals(mApp.getString(R.string.title_error)));
        assertEquals(2, mServer.received("resendAccountNumber").size());
    }

    @Test
    public void goToSupportSignedInOpensTheAutoLoginLinkOnTheManualsPage() throws Exception {
        TestSupport.signIn(mApp);
        SupportActivity support = open();
        support.findViewById(R.id.btnGoToSupport).performClick();
        // Disabled while the auto-login request runs.
        assertFalse(support.findViewById(R.id.btnGoToSupport).isEnabled());
        // A lambda cannot assign a local variable, so a one-element array carries the intent out
        // of the polling condition.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first non-null one is kept
        // here.
        TestSupport.runRequestsUntil(() -> (opened[0] = shadowOf(support).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        // The link is built on the server's base address, with the account as license and the page
        // to open.
        assertEquals(mServer.base() + "/autologin?license=" + TestSupport.ACCOUNT + "&goto=downloads.php#manuals",
                opened[0].getDataString());
        assertTrue(support.findViewById(R.id.btnGoToSupport).isEnabled());
    }

    @Test
    public void signedOutPagesOpenAndAccountRowsAreHidden() {
        // Not signed in, so both account rows are hidden.
        SupportActivity support = open();
        assertEquals(View.GONE, support.findViewById(R.id.rlResendACN).getVisibility());
        assertEquals(View.GONE, support.findViewById(R.id.rlReinstallCertificate).getVisibility());

        // Signed out, the button opens a fixed ticket page at once, with no request to the server.
        support.findViewById(R.id.btnGoToSupport).performClick();
        Intent portal = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertEquals("https://www.portal.example/userportal/submitticket.php", portal.getDataString());

        // Each how-to button starts its own page activity, whose WebView loads the address from a
        // string resource.
        assertEquals(mApp.getString(R.string.url_howto_install_four),
                pageUrl(support, R.id.btnHowToSetupVPN, HowToSetupActivity.class));
        assertEquals(mApp.getString(R.string.url_howto_uninstall),
                pageUrl(support, R.id.btnHowToUninstall, HowToUninstallActivity.class));
        support.findViewById(R.id.btnFAQ).performClick();
        assertEquals(FAQActivity.class.getName(),
                shadowOf(support).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reinstalledCertificateConnectsOnlyOnceTheInstallerSucceeds() throws Exception {
        TestSupport.signIn(mApp);
        // A certificate marked installed, automatic mode and the non-ICS path together set up the
        // reinstall flow.
        new VpnPreferences(mApp).setCertIsInstall(true);
        Preferences preferences = new Preferences(mApp);
        preferences.setFirstRun(true);
        preferences.setProtectionModeIsManual(false);
        TestSupport.setIcs(false);
        try {
            ActivityController<SupportActivity> controller = openController();
            SupportActivity support = controller.get();
            support.findViewById(R.id.btnReinstallCertificate).performClick();
            // Answers the screen's dialogs until the certificate installer is requested, and
            // returns that request.
            ShadowActivity.IntentForResult installer = TestSupport.confirmUntilTheInstaller(support);
            NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

            // The user cancels the installer: no profile is made and nothing connects.
            controller.pause();
            shadowOf(support).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
            controller.resume();
            // A cancelled installer posts no notification.
            assertEquals(0, shadowOf(notifications).size());

            controller.pause();
            // Called directly with the install request code and RESULT_OK.
            support.onActivityResult(CertApi.REQUEST_INSTALL_CERT, Activity.RESULT_OK, null);
            controller.resume();
            // A successful install leads to exactly one notification.
            assertEquals(1, shadowOf(notifications).size());
        } finally {
            TestSupport.setIcs(true);
        }
    }

    @Test
    public void reinstallCertificateRowShowsOnlyBeforeIcs() throws Exception {
        TestSupport.signIn(mApp);
        new VpnPreferences(mApp).setCertIsInstall(true);
        // On the default ICS path the row stays hidden, even with a certificate marked installed.
        assertEquals(View.GONE, open().findViewById(R.id.rlReinstallCertificate).getVisibility());
        TestSupport.setIcs(false);
        try {
            assertEquals(View.VISIBLE, open().findViewById(R.id.rlReinstallCertificate).getVisibility());
        } finally {
            TestSupport.setIcs(true);
        }
    }

    /** Taps the button, opens the page it starts and returns the address its WebView loads. */
    private String pageUrl(Activity from, int button, Class<? extends Activity> page) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The page is built from the started intent, so it sees whatever the button put into it.
        Activity opened = Robolectric.buildActivity(page, intent).setup().get();
        // The shadow WebView records the last address it was asked to load.
        return shadowOf((WebView) opened.findViewById(R.id.wvContent)).getLastLoadedUrl();
    }

    private SupportActivity open() {
        return openController().get();
    }

    private ActivityController<SupportActivity> openController() {
        // Opening through AboutActivity's menu checks that the intent the app builds leads to
        // SupportActivity.
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.onOptionsItemSelected(new RoboMenuItem(BaseActivity.MENU_SUPPORT));
        Intent intent = shadowOf(about).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SupportActivity.class, intent).setup();
    }

    private String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" rather than null when the latest dialog is not a showing DialogControl, so
        // callers can call equals on the result while polling.
        return dialog instanceof DialogControl && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.tvDialogTitle)).getText().toString() : "";
    }

    private String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Expects the latest dialog to have a content view; fails otherwise.
        return ((TextView) dialog.findViewById(R.id.tvDialogContent)).getText().toString();
    }

}
