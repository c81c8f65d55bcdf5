/*
 * Robolectric tests of how the app fills its server list and lets the user pick a country. Before
 * each test, start resets the app through TestSupport.freshApp and starts a StandInServer, and
 * stop shuts that server down after the test. The first test drives the sign-in screen until the
 * first-run flag is set, then reads the country stored in VpnPreferences. The other tests sign in,
 * set that flag, and tap the country entry of MainActivity's menu. They then pump requests with
 * TestSupport.runRequestsUntil and check the progress dialog, the request list, the chooser and
 * the message shown while connected.
 */
package zensato.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.peltatro.provider.PoCContent.DbPerson;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import zensato.com.R;
import zensato.com.TestSupport;
import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;

/** Countries: first-run download into the provider, default country, the menu's chooser. */
@RunWith(RobolectricTestRunner.class)
public class CountriesTest {

    /**
     * The Robolectric application used by every test; the preference classes and the content
     * resolver the assertions read are built on it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void start() throws Exception {
        TestSupport.freshApp();
        // Each test gets its own server instance, and the @After method stops it whether or not
        // the test passed.
        mServer = TestSupport.startServer();
    }

    @After
    public void stop() {
        mServer.stop();
    }

    @Test
    public void firstRunDownloadPicksTheDefaultCountry() throws Exception {
        // setup() runs the activity through create, start and resume, so the first-run download on
        // the sign-in screen can begin.
        Robolectric.buildActivity(LoginActivity.class).setup();
        Preferences preferences = new Preferences(mApp);
        // Pumps requests until getFirstRun returns true, which is the sign that the download has
        // finished; the test waits on that condition, not on a fixed number of steps.
        TestSupport.runRequestsUntil(preferences::getFirstRun);

        VpnPreferences vpnPreferences = new VpnPreferences(mApp);
        assertEquals("Netherlands", vpnPreferences.getCountry());
        assertEquals("192.0.2.21", vpnPreferences.getIpWithCert());
        assertEquals("192.0.2.121", vpnPreferences.getIp());
        assertEquals(Util.VPN_NAME, vpnPreferences.getId());
        // The same download also stores the cellular data limit in Preferences, not only the VPN
        // settings.
        assertEquals("1Gb", preferences.getCellularDataLimit());
        // A background download opens no chooser.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuDownloadThatEndsWhileTheScreenIsPausedClosesItsProgressOnResume() throws Exception {
        TestSupport.signIn(mApp);
        // Sets the same first-run state the first test waits for, so the main screen treats that
        // download as done.
        new Preferences(mApp).setFirstRun(true);
        // The download ends while the main screen is paused: its progress closes when it comes back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(BaseActivity.MENU_COUNTRY);
        // Pausing before the requests are pumped makes the download end while the screen is
        // paused.
        controller.pause();
        TestSupport.runRequestsUntil(() -> TestSupport.noneRunning(main.mRequestList));
        controller.resume();
        // Both checks hold only if the resume path deals with the result that arrived during the
        // pause.
        assertFalse(main.mProgressDialog.isShowing());
        assertTrue(main.mRequestList.isEmpty());
    }

    @Test
    public void menuChooserListsServersAppliesATapAndRefusesWhileConnected() throws Exception {
        TestSupport.signIn(mApp);
        new Preferences(mApp).setFirstRun(true);
        // The number of servers stored at each change the loader reloads on.
        List<Integer> listed = new CopyOnWriteArrayList<Integer>();
        // A ContentObserver with a null handler runs onChange on the notifying thread, so the
        // counts go into a CopyOnWriteArrayList. Each change queries the whole table and records
        // its row count.
        mApp.getContentResolver().registerContentObserver(DbPerson.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                Cursor cursor = mApp.getContentResolver().query(DbPerson.CONTENT_URI, null, null, null, null);
                listed.add(cursor.getCount());
                cursor.close();
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(BaseActivity.MENU_COUNTRY);
        // Waits until the chooser dialog has been built with its list, which happens only after
        // the download answers.
        TestSupport.runRequestsUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);

        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(6, list.getCount());
        // A download empties the table and then stores the whole list: no load sees part of it.
        assertTrue(listed.toString(), listed.contains(6) && listed.stream().allMatch(n -> n == 0 || n == 6));
        assertEquals("Japan", list.getItemAtPosition(1).toString());
        // Tapping row 1 must both store Japan and store the address that belongs to that server.
        shadowOf(list).performItemClick(1);
        VpnPreferences vpnPreferences = new VpnPreferences(mApp);
        assertEquals("Japan", vpnPreferences.getCountry());
        assertEquals("198.51.100.41", vpnPreferences.getIpWithCert());

        // While connected, the same menu entry shows a message dialog instead of the chooser.
        vpnPreferences.setConnect(true);
        shadowOf(activity).clickMenuItem(BaseActivity.MENU_COUNTRY);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogContent);
        // The regex drops one trailing period from the resource string, so "Text." is compared as
        // "Text"; the dialog shows the message without its final dot.
        assertEquals(mApp.getString(R.string.cant_change_country).replaceAll("\\.$", ""), message.getText().toString());
    }

}
