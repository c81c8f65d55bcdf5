/*
 * Drives the options menu of MainActivity and LoginActivity the way select and tapAll do:
 * onPrepareOptionsMenu fills a RoboMenu, then onOptionsItemSelected taps an entry. It checks what
 * each entry starts or changes. setUp resets the app and starts a StandInServer, and tearDown
 * stops it. Results are read from started intents, dialogs, toasts, scheduled alarms and the two
 * preference classes. The language test installs a SecurityManager that turns System.exit into an
 * exception so the test JVM keeps running, and it puts the previous manager back in finally.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** The options menu of the screens built on BaseActivity, as a user opens and taps it. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    private Application mApp;
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // freshApp returns the reset application, so mApp is new for each test.
        mApp = TestSupport.freshApp();
        mServer = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void eachEntryOpensItsScreenSignedInAndOut() {
        TestSupport.signIn(mApp);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String country = mApp.getString(R.string.tab_title_country);
        String language = mApp.getString(R.string.tab_title_language);
        String exit = mApp.getString(R.string.tab_title_exit);
        // Entries that start no activity (country, language and exit) show up as their titles, and
        // log out shows up as the LoginActivity it starts.
        assertEquals(Arrays.asList(country, "SettingActivity", "ProfileActivity", "DataUsageActivity",
                "SupportActivity", "JoinUsActivity", "AboutActivity", "LoginActivity", language, exit), tapAll(main));

        // When signed out, the sign-in screen's menu has only five entries.
        new VpnPreferences(mApp).setLogin(false);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Arrays.asList("SupportActivity", "JoinUsActivity", "AboutActivity", language, exit),
                tapAll(login));
    }

    @Test
    public void languageChangeStoresTheLanguageAndSchedulesTheRestart() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        select(login, BaseActivity.MENU_LANGUAGE);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // German is found by its title, not by a fixed index, so the order of the languages does
        // not matter.
        int german = Arrays.asList(shadowOf(languages).getItems()).indexOf(mApp.getString(R.string.german_locale));
        shadowOf(languages).clickOnItem(german);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.require_resteart), shadowOf(restart).getMessage());

        // The app ends its process (System.exit) right after scheduling the restart.
        SecurityManager previous = System.getSecurityManager();
        // The empty checkPermission allows every other check, including the setSecurityManager
        // call in finally; without it, restoring the previous manager could be refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The status goes into the message, so exit(1) becomes "exit 1".
                throw new SecurityException("exit " + status);
            }
        });
        try {
            restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs any work posted to the main looper, in case the exit happens there and not in
            // the click itself.
            shadowOf(Looper.getMainLooper()).idle();
            // This line is reached only if neither the click nor the posted work called
            // System.exit.
            throw new AssertionError("the process did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        assertEquals(2, new Preferences(mApp).getLanguage());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        // The restart is an RTC alarm due within a second of now, whose PendingIntent starts
        // LoginActivity.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // Only the upper bound is checked, so an alarm set a little before this line also passes.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheSignInAndReturnsToSignIn() {
        TestSupport.signIn(mApp);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, BaseActivity.MENU_LOG_OUT);
        assertFalse(new VpnPreferences(mApp).isLogin());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Masking with the flag lets the intent carry other flags as well.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitDisconnectsAndKeepsTheSignIn() {
        TestSupport.signIn(mApp);
        VpnPreferences vpnPreferences = new VpnPreferences(mApp);
        // The user is marked as connected so that exit has a connection to end.
        vpnPreferences.setConnect(true);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        select(main, BaseActivity.MENU_EXIT);
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.btn_quit), shadowOf(quit).getTitle());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted after the positive button is clicked, before the preferences are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mApp.getString(R.string.ocs_deactivating), ShadowToast.getTextOfLatestToast());
        assertTrue(vpnPreferences.getCantConnect());
        assertFalse(vpnPreferences.isConnect());
        assertFalse(vpnPreferences.isPowerOn());
        // Exit ends the connection and stops the power setting, but keeps the sign-in.
        assertTrue(vpnPreferences.isLogin());
        assertTrue(main.isFinishing());
    }

    /** Opens the menu as the screen prepares it and taps the entry. */
    private static void select(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** Taps every entry in order and names what each opened: a screen, or else the entry's title. */
    private static List<String> tapAll(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            activity.onOptionsItemSelected(menu.getItem(i));
            // getNextStartedActivity takes the intent off the queue, so each pass of the loop sees
            // only what that tap started; null means the tap started no screen.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // The regex strips everything up to the last dot, so
            // "zensato.com.activity.AboutActivity" becomes "AboutActivity".
            opened.add(intent != null ? intent.getComponent().getClassName().replaceAll(".*\\.", "")
                    : menu.getItem(i).getTitle().toString());
        }
        return opened;
    }
}
