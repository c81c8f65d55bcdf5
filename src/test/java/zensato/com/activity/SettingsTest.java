/*
 * Drives the settings screen under Robolectric against a local test server, checking what the
 * screen shows, what it stores and what it sends. Each test resets the app in the @Before method,
 * signs in and writes starting values into Preferences and VpnPreferences. It then opens
 * SettingActivity and runs the request services with TestSupport.runRequestsUntil before it
 * touches any view. The open() helper is the shared entry point: it returns only once six
 * countries, a billing day and a closed progress dialog show, so every later check sees a fully
 * loaded screen. Results are read back from the same preference objects and from the requests the
 * server recorded by name.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsSpinner;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.util.Preferences;
import zensato.com.util.VpnPreferences;

/** Settings opened from the menu: stored values shown, saved, discarded, parental control, country lock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.DeviceSpinner.class)
public class SettingsTest {

    /**
     * Spinner.setSelection(int) as on a device: the listener hears of it at the next layout. Robolectric's own
     * shadow calls it at once, inside setSelection, which the screen's loading (mFirstInit) does not expect.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAbsSpinner {
        /**
         * Robolectric injects the real spinner behind this shadow; the reflector call below needs
         * that instance to reach the framework method.
         */
        @RealObject
        private AbsSpinner mSpinner;

        /**
         * Replaces the setSelection of the stock shadow, so a selection runs the framework's own
         * AbsSpinner code instead.
         */
        @Implementation
        protected void setSelection(int position) {
            // Because SpinnerReflector marks the method @Direct, this reaches the framework body
            // and not this shadow; calling mSpinner.setSelection here would come back into this
            // same method.
            reflector(SpinnerReflector.class, mSpinner).setSelection(position);
        }
    }

    /**
     * Robolectric builds the implementation of this interface at runtime for the given AbsSpinner
     * instance.
     */
    @ForType(AbsSpinner.class)
    interface SpinnerReflector {
        @Direct
        void setSelection(int position);
    }

    /**
     * Runs before each test, so preferences written by one test cannot change what the next one
     * sees.
     */
    @Before
    public void forgetEarlierTests() throws Exception {
        TestSupport.freshApp();
    }

    @Test
    public void settingsShowSaveDiscardAndSetParentalControl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        Preferences preferences = new Preferences(app);
        VpnPreferences vpnPreferences = new VpnPreferences(app);
        // Stopped in the finally block whatever the assertions do, so the next test can start its
        // own server.
        StandInServer server = TestSupport.startServer();
        try {
            // The main screen's first run has stored the defaults; the user's own values are set on top.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs pending request services until getFirstRun() turns true, so every value set
            // below is written after the main screen's first run.
            TestSupport.runRequestsUntil(() -> preferences.getFirstRun());
            vpnPreferences.setCountry("Netherlands");
            // The limit is stored as one string holding both number and unit; the screen splits
            // "500Mb" into "500" in the text field and "Mb" in the unit spinner, as checked below.
            preferences.setCellularDataLimit("500Mb");
            // The billing day is stored together with the account it belongs to.
            preferences.setBillingDate("15", TestSupport.ACCOUNT);
            preferences.setAutoAfterSleep(true);
            preferences.setAutoWhenPowerOn(true);
            // Robolectric only records the intent from the menu; open() builds the screen from it.
            shadowOf(main).clickMenuItem(BaseActivity.MENU_SETTINGS);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

            // The fields show the stored values.
            SettingActivity settings = open(intent);
            // Opening the screen asks the server for statistics and sends the signed-in account as
            // the license parameter.
            assertEquals(TestSupport.ACCOUNT, server.received("getStatistics").get(0).get("license"));
            assertEquals("Netherlands", spinner(settings, R.id.spnCountry).getSelectedItem());
            // The test stored no protection mode, so Manual here is what the first run left
            // behind.
            assertEquals(app.getString(R.string.manual), spinner(settings, R.id.spnProtectionMode).getSelectedItem());
            assertEquals("500", text(settings, R.id.edtDataLimit));
            assertEquals("Mb", spinner(settings, R.id.spnCellularDataLimit).getSelectedItem());
            assertEquals("15", text(settings, R.id.edtSetDate));
            assertTrue(checkBox(settings, R.id.cbAutoAfterSleepMode).isChecked());
            // The auto-when-online flag was never set by the test, so the box shows the stored
            // default, unchecked.
            assertFalse(checkBox(settings, R.id.cbAutoWhenOnline).isChecked());
            assertTrue(checkBox(settings, R.id.cbAutoWhenPowerOn).isChecked());

            // While connected the country can't change: the dialog says so and the choice goes back.
            vpnPreferences.setConnect(true);
            Spinner country = spinner(settings, R.id.spnCountry);
            // A press followed by a cancel reaches the spinner before the selection changes, so
            // the change comes after a touch, as it would on a device.
            country.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            country.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            country.setSelection(1);
            // The dialog appears only after the selection has been handled, so the test polls for
            // its content view and its exact text instead of checking at once.
            TestSupport.runRequestsUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogContent) != null
                    && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogContent)).getText()
                            .toString().equals("Switch protection off before you change the country"));
            // Closing the dialog must leave the spinner back on the stored country.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnFirstButton).performClick();
            assertEquals("Netherlands", country.getSelectedItem());
            // Cleared so that changing the country and saving is allowed later in the test.
            vpnPreferences.setConnect(false);

            // Cancel discards.
            ((EditText) settings.findViewById(R.id.edtDataLimit)).setText("9");
            // Cancel leaves for LoginActivity without storing anything, so the typed "9" is
            // dropped and "500Mb" stays.
            settings.findViewById(R.id.btnCancel).performClick();
            assertLeftForLogin(settings);
            assertEquals("500Mb", preferences.getCellularDataLimit());

            // Back asks, and confirming discards.
            settings = open(intent);
            ((EditText) settings.findViewById(R.id.edtSetDate)).setText("3");
            // Back is sent straight to onKeyDown, which asks through an AlertDialog before it
            // discards anything.
            settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idles the main looper so the work posted by the positive button runs before the
            // screen is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertLeftForLogin(settings);
            // The typed day "3" was discarded, so the stored day is still "15".
            assertEquals("15", preferences.getBillingDate());

            // Save writes the country (and its servers), the mode, the flags, the limit and the billing day.
            settings = open(intent);
            // Position 0 holds the country that the save below stores as "Germany".
            spinner(settings, R.id.spnCountry).setSelection(0);
            checkBox(settings, R.id.cbAutoAfterSleepMode).setChecked(false);
            checkBox(settings, R.id.cbAutoWhenOnline).setChecked(true);
            ((EditText) settings.findViewById(R.id.edtDataLimit)).setText("2");
            // Position 1 of the unit spinner, saved with the number "2", gives the stored "2Gb"
            // checked below.
            spinner(settings, R.id.spnCellularDataLimit).setSelection(1);
            ((EditText) settings.findViewById(R.id.edtSetDate)).setText("20");
            settings.findViewById(R.id.btnSave).performClick();
            assertEquals("Germany", vpnPreferences.getCountry());
            // Saving a country also stores the two server addresses that the country list gives
            // for it.
            assertEquals("192.0.2.111", vpnPreferences.getIp());
            assertEquals("192.0.2.11", vpnPreferences.getIpWithCert());
            // The mode spinner was not touched, so the mode stays Manual.
            assertTrue(preferences.isProtectionModeIsManual());
            assertFalse(preferences.isAutoAfterSleep());
            assertTrue(preferences.isAutoWhenOnline());
            // The power-on box was not touched, so it keeps its earlier value, true.
            assertTrue(preferences.isAutoWhenPowerOn());
            assertEquals("2Gb", preferences.getCellularDataLimit());
            assertEquals("20", preferences.getBillingDate());
            assertLeftForLogin(settings);

            // Parental control: the request goes out, and its answer sets always-on and leaves the screen.
            final SettingActivity parental = open(intent);
            checkBox(parental, R.id.cbParentalControl).setChecked(true);
            // Checking parental control moves the mode spinner to position 0, which the save
            // stores as not manual.
            assertEquals(0, spinner(parental, R.id.spnProtectionMode).getSelectedItemPosition());
            parental.findViewById(R.id.btnSave).performClick();
            // The screen finishes only once the server has answered, so requests keep running
            // until isFinishing() turns true.
            TestSupport.runRequestsUntil(() -> parental.isFinishing());
            // The parameters of the first setParentalControlFlag request, keyed by name.
            Map<String, String> sent = server.received("setParentalControlFlag").get(0);
            assertEquals(TestSupport.ACCOUNT, sent.get("license"));
            assertEquals("true", sent.get("flag"));
            assertTrue(preferences.getParentalControl());
            assertFalse(preferences.isProtectionModeIsManual());
            assertLeftForLogin(parental);
        } finally {
            server.stop();
        }
    }

    @Test
    public void withNoNetworkTheLimitIsKeptAnswersAroundAPauseOrARefusalShowAndTheCountryMenuDownloads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        Preferences preferences = new Preferences(app);
        // Set directly here, because this test runs no main screen that would set it.
        preferences.setFirstRun(true);
        preferences.setCellularDataLimit("500Mb");
        preferences.setBillingDate("15", TestSupport.ACCOUNT);
        StandInServer server = TestSupport.startServer();
        try {
            // With no active network the stored limit still shows, and saving keeps it.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            SettingActivity settings = open(new Intent());
            assertEquals("500", text(settings, R.id.edtDataLimit));
            // Saving with "500" in the field and Mb in the spinner rebuilds the same "500Mb".
            settings.findViewById(R.id.btnSave).performClick();
            assertEquals("500Mb", preferences.getCellularDataLimit());

            // The statistics answer arrives while the screen is paused: taken when it comes back.
            ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
            SettingActivity paused = controller.get();
            controller.pause();
            // Two getStatistics calls have arrived: one from the open() above and one from this
            // screen. The test also waits until nothing in this screen's mRequestList is still
            // running, all while the screen is paused.
            TestSupport.runRequestsUntil(() -> server.received("getStatistics").size() == 2 && TestSupport.noneRunning(paused.mRequestList));
            controller.resume();
            // On resume the answer held back during the pause is applied, and the progress dialog
            // closes.
            TestSupport.waitFor(() -> !paused.mProgressDialog.isShowing());

            // A refused parental-control request shows the error; the control stays off.
            SettingActivity parental = open(new Intent());
            // The account is changed after the screen has loaded, so the parental-control request
            // carries this number and the server refuses it.
            new VpnPreferences(app).setAccountNumber("9999999");
            checkBox(parental, R.id.cbParentalControl).setChecked(true);
            parental.findViewById(R.id.btnSave).performClick();
            // Waits for the request to arrive and for the progress dialog to close, because the
            // error dialog comes only after the answer.
            TestSupport.runRequestsUntil(() -> server.received("setParentalControlFlag").size() == 1
                    && !parental.mProgressDialog.isShowing());
            assertEquals(app.getString(R.string.title_error),
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTitle)).getText().toString());
            assertFalse(preferences.getParentalControl());
            // After the refusal the screen unchecks the box again.
            assertFalse(checkBox(parental, R.id.cbParentalControl).isChecked());
            // Unlike a request that succeeds, a refusal leaves the screen open.
            assertFalse(parental.isFinishing());

            // With a list older than an hour, the country menu downloads it, then opens the chooser.
            preferences.setDownloadCountriesTime(0);
            shadowOf(parental).clickMenuItem(BaseActivity.MENU_COUNTRY);
            TestSupport.runRequestsUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // Six entries, the same count that open() waits for.
            assertEquals(6, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        } finally {
            server.stop();
        }
    }

    /** Opens the screen and waits until its country list, stored values and statistics answer are in. */
    private static SettingActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist at once;
        // their values still come from requests that run later.
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Six countries, a non-empty billing day and a closed progress dialog together mark the
        // end of loading; checking any earlier could find empty fields.
        TestSupport.runRequestsUntil(() -> spinner(settings, R.id.spnCountry).getCount() == 6 && text(settings, R.id.edtSetDate).length() > 0
                && !settings.mProgressDialog.isShowing());
        return settings;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so this check works only once for each
     * screen.
     */
    private static void assertLeftForLogin(SettingActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static Spinner spinner(SettingActivity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    private static CheckBox checkBox(SettingActivity activity, int id) {
        return (CheckBox) activity.findViewById(id);
    }

    /**
     * Returns the shown text as a String, or "" for an empty field.
     */
    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
