/*
 * Drives the About, Join us and Learn more screens as a user would and checks the intents their
 * buttons start. fromMenu opens a screen from the sign-in screen's options menu, asserts which
 * class the intent targets, and builds that activity from the intent. page taps a button, builds
 * the page it starts, and reads the address its WebView loaded. It then presses back and requires
 * the page to finish and start the opener again. Each test begins from TestSupport.freshApp, so
 * static state from earlier tests does not carry over.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;

/** About and its three pages, Join us and Learn more: each opens what its code opens. */
@RunWith(RobolectricTestRunner.class)
public class AboutJoinUsTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.freshApp();
    }

    @Test
    public void aboutPagesLoadTheirAddressesAndBackReturnsToAbout() {
        Activity about = fromMenu(BaseActivity.MENU_ABOUT, AboutActivity.class);
        // The expected addresses come from string resources, so this checks which page each button
        // opens, not the address text itself.
        assertEquals(mApp.getString(R.string.url_about_ocs), page(about, R.id.btnAboutOCS, AboutOCSActivity.class));
        assertEquals(mApp.getString(R.string.url_privacy_policy), page(about, R.id.btnPPS, AboutPPSActivity.class));
        assertEquals(mApp.getString(R.string.url_howto_tos), page(about, R.id.btnTOS, AboutTOSActivity.class));
    }

    @Test
    public void joinUsOpensRatingSmsEmailAndSocialLinks() {
        Activity joinUs = fromMenu(BaseActivity.MENU_JOIN_US, JoinUsActivity.class);
        ShadowActivity shadow = shadowOf(joinUs);

        // The rating button opens a market: URI for the app's package.
        joinUs.findViewById(R.id.btnGiveUs5Star).performClick();
        assertEquals("market://details?id=zensato.com", shadow.getNextStartedActivity().getDataString());

        joinUs.findViewById(R.id.btnSendSMS).performClick();
        // The SMS composer is started for a result. Feeding RESULT_OK back through receiveResult
        // reaches the screen's onActivityResult, which shows the success toast.
        ShadowActivity.IntentForResult sms = shadow.getNextStartedActivityForResult();
        assertEquals("vnd.android-dir/mms-sms", sms.intent.getType());
        assertEquals(mApp.getString(R.string.sms_body), sms.intent.getStringExtra("sms_body"));
        shadow.receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertEquals(mApp.getString(R.string.send_sms_success), ShadowToast.getTextOfLatestToast());

        joinUs.findViewById(R.id.btnSendEmail).performClick();
        // The email intent is wrapped in a chooser, and the ACTION_SEND intent itself travels in
        // the chooser's EXTRA_INTENT extra.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(mApp.getString(R.string.email_content), email.getStringExtra(Intent.EXTRA_TEXT));

        // Each social button starts an intent whose data is its page address.
        // getNextStartedActivity consumes one intent per call, so taps and assertions must stay in
        // the same order.
        joinUs.findViewById(R.id.btnFacebook).performClick();
        assertEquals("http://www.facebook.com/pages/ExampleVendor/100000000000000",
                shadow.getNextStartedActivity().getDataString());
        joinUs.findViewById(R.id.btnTwitter).performClick();
        assertEquals("https://twitter.com/#!/examplevendor", shadow.getNextStartedActivity().getDataString());
        joinUs.findViewById(R.id.btnGooglePlus).performClick();
        assertEquals("https://plus.google.com/b/100000000000000000000/",
                shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void learnMoreFromTheMainScreenBeforeIcsLoadsItsPageAndBackReturnsToMain() throws Exception {
        // The main screen needs a signed-in user, which signIn stores directly. setIcs(false)
        // selects the path taken when OcsVpnApi.IS_ICS is false.
        StandInServer server = TestSupport.startServer();
        TestSupport.signIn(mApp);
        TestSupport.setIcs(false);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(mApp.getString(R.string.url_learn_more), page(main, R.id.btnLearnMore, LearnMoreActivity.class));
        } finally {
            // IS_ICS is static, so restoring it here keeps the pre-ICS value from leaking into
            // later tests in the same JVM.
            TestSupport.setIcs(true);
            server.stop();
        }
    }

    /** Opens the screen the way a user does, from the options menu (of the sign-in screen). */
    private Activity fromMenu(int item, Class<? extends Activity> screen) {
        // The menu item is selected on a fresh LoginActivity, using a RoboMenuItem that carries
        // only the item id.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onOptionsItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Taps the button, opens the page it starts, presses back there (which must lead back to the
     * opener's screen) and returns the address the page's WebView loaded.
     */
    private String page(Activity from, int button, Class<? extends Activity> page) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(page.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(page, intent).setup().get();
        // The WebView shadow returns the address of the most recent loadUrl call made while the
        // page was being set up.
        String url = shadowOf((WebView) opened.findViewById(R.id.wvContent)).getLastLoadedUrl();
        // Back must do two things: finish the page, and start the opener's class explicitly, as
        // the next assertion checks.
        opened.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(opened.isFinishing());
        assertEquals(from.getClass().getName(),
                shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        return url;
    }
}
