/*
 * Base screen for the app's activities: it builds the options menu, routes menu and back-key
 * choices to other screens, and handles language change, exit and logout. It also keeps the list
 * of VPN servers by country. onCreate starts a background countries request when first-run setup
 * hasn't happened yet, and a CursorLoader over DbPerson rebuilds mCountriesList and
 * mCountriesNameList in onLoadFinished. Requests this activity issues are tracked in mRequestList,
 * so their callbacks are honoured only for its own requests. That list also survives pause and
 * recreation. Preferences, VPN preferences and the connection manager are static, so every
 * instance of this class and its subclasses shares them.
 */
package zensato.com.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.peltatro.data.requestmanager.BaseRequestManager;
import com.peltatro.model.VPNServer;
import com.peltatro.provider.PoCContent.DbPerson;
import com.peltatro.provider.util.ProviderCriteria;

import java.util.ArrayList;
import java.util.Collections;

import zensato.com.R;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.manager.VpnFroyo;
import zensato.com.manager.VpnFroyoWithCert;
import zensato.com.manager.VpnICSManager;
import zensato.com.util.DialogControl;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.Preferences;
import zensato.com.util.Util;
import zensato.com.util.VpnPreferences;
import zensato.com.util.lang.LangList;
import zensato.com.vpn4.OcsVpnApi;

class BaseActivity extends FragmentActivity implements RequestManager.RequestListener, LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Obtained in onCreate; executes the country requests and delivers their callbacks to this
     * activity.
     */
    protected BaseRequestManager mRequestManager;

    protected AlertDialog mDialogExit;
    /**
     * Created once in createDialogs; shown while a country request issued with a progress display
     * is running, and dismissed by each request callback for a tracked request.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * Requests started by this activity that haven't yet been delivered; saved to the instance
     * state as parcelables and restored in onCreate.
     */
    protected ArrayList<Request> mRequestList;

    /**
     * Built in onLoadFinished and sorted; index i here matches index i of mCountriesNameList,
     * which the countries dialog relies on. Stays null until the loader delivers at least one row.
     */
    protected ArrayList<VPNServer> mCountriesList;
    protected ArrayList<String> mCountriesNameList;
    protected boolean mCountriesIsDownloaded;

    private Dialog mDialogCountries;

    /**
     * Static, so it is shared across instances; initVpnConnectionManager replaces it on every
     * onCreate.
     */
    protected static VpnConnectionManager mVpnConnectionManager;

    protected static Preferences mPreferences;
    protected static VpnPreferences mVpnPreferences;

    /**
     * Ids passed to showDialog and handled in onCreateDialog.
     */
    private final int DIALOG_LANGUAGE = 1;
    private final int DIALOG_SUBMIT = 2;
    /**
     * Language chosen in the language dialog, held until the restart confirmation is accepted.
     */
    private int mSelectLanguage;

    /**
     * Menu item ids; onOptionsItemSelected switches on them.
     */
    protected static final int MENU_LOGIN = 1;
    protected static final int MENU_BUY_NOW = 2;
    protected static final int MENU_COUNTRY = 3;
    protected static final int MENU_SETTINGS = 4;
    protected static final int MENU_PROFILE = 5;
    protected static final int MENU_MY_DATA_USAGE = 6;
    protected static final int MENU_LOG_OUT = 7;
    protected static final int MENU_SUPPORT = 8;
    protected static final int MENU_ABOUT = 9;
    protected static final int MENU_JOIN_US = 10;
    protected static final int MENU_LANGUAGE = 11;
    protected static final int MENU_EXIT = 12;

    private static final String SAVED_STATE_REQUEST_LIST = "savedStateRequestList";

    /**
     * One hour in milliseconds, the age after which loadCountries asks for the list again.
     */
    protected static final long TIME_ONE_HOUR = 3600000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        // Created before the request list is restored, because onResume uses both to reattach
        // listeners.
        mRequestManager = BaseRequestManager.from(this, 0);

        // requestWindowFeature has to run before any content view is set, which subclasses do
        // after this super call.
        if (!OcsVpnApi.IS_ICS) {
            //hide title bar
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The preference holders are static and created only once, by whichever instance runs
        // first.
        if (mPreferences == null) {
            mPreferences = new Preferences(this);
        }

        if (mVpnPreferences == null) {
            mVpnPreferences = new VpnPreferences(this);
        }
        // Marks the app as powered on; the exit dialog sets this back to false.
        mVpnPreferences.setPowerOn(true);

        // The progress dialog must exist before checkAndDownloadCountries, since loadCountries may
        // show it.
        createDialogs();

        if (savedInstanceState != null) {
            mRequestList = savedInstanceState.getParcelableArrayList(SAVED_STATE_REQUEST_LIST);
        } else {
            mRequestList = new ArrayList<Request>();
        }

        // Loader id 0 is the only one; its cursor feeds onLoadFinished, which is where the country
        // list is actually built.
        getSupportLoaderManager().initLoader(0, null, this);

        // Must run before onLoadFinished can call createVpnProfile on the manager.
        initVpnConnectionManager();

        checkAndDownloadCountries();

        mVpnPreferences.setActivityRun(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");

        mVpnPreferences.setActivityRun(true);

        // Undoes onPause: requests still running get this activity back as listener, and ones
        // that ended meanwhile are replayed from cached data while still listed, then removed.
        // The i-- keeps the index on the element that shifted into the removed slot.
        for (int i = 0; i < mRequestList.size(); i++) {
            Request request = mRequestList.get(i);
            if (mRequestManager.isRequestInProgress(request)) {
                mRequestManager.addRequestListener(this, request);
            } else {
                mRequestManager.callListenerWithCachedData(this, request);
                mRequestList.remove(request);
                i--;
            }
        }
    }

    /**
     * Picks the connection implementation once per onCreate: VpnICSManager when OcsVpnApi.IS_ICS
     * is set, otherwise VpnFroyoWithCert if the cert-installed preference is true, else VpnFroyo.
     */
    protected void initVpnConnectionManager() {
        if (OcsVpnApi.IS_ICS) {
            mVpnConnectionManager = new VpnICSManager(this);
        } else {
            if (mVpnPreferences.getCertIsInstall()) {
                mVpnConnectionManager = new VpnFroyoWithCert(this);
            } else {
                mVpnConnectionManager = new VpnFroyo(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches this activity from every request so callbacks don't reach a paused screen;
        // onResume reattaches or replays them.
        if (!mRequestList.isEmpty()) {
            mRequestManager.removeRequestListener(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps pending requests across recreation so the new instance can pick up their results
        // in onResume.
        outState.putParcelableArrayList(SAVED_STATE_REQUEST_LIST, mRequestList);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare so its items follow the current login state.
        menu.clear();

        // Build.VERSION.SDK is a string and is parsed here. setShowAsAction exists only from API
        // level 11, hence the checks below.
        int sdkVersion = Integer.valueOf(Build.VERSION.SDK);

        final boolean isLogin = mVpnPreferences.isLogin();
        // Logged in: country, settings, profile, data usage, support, join us, about and log out,
        // offered in the action bar when room allows. Logged out: only support, join us and about,
        // kept in the overflow.
        if (isLogin) {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_COUNTRY, Menu.NONE, R.string.tab_title_country);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_country_selector);

            menuItem = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.tab_title_setting);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_setting_selector);

            menuItem = menu.add(Menu.NONE, MENU_PROFILE, Menu.NONE, R.string.tab_title_profile);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_profile_selector);

            menuItem = menu.add(Menu.NONE, MENU_MY_DATA_USAGE, Menu.NONE, R.string.tab_title_data_usage);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_data_usage_selector);

            menuItem = menu.add(Menu.NONE, MENU_SUPPORT, Menu.NONE, R.string.tab_title_support);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_support_selector);

            menuItem = menu.add(Menu.NONE, MENU_JOIN_US, Menu.NONE, R.string.tab_title_join_us);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_join_us_selector);

            menuItem = menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.tab_title_about);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_about_selector);

            menuItem = menu.add(Menu.NONE, MENU_LOG_OUT, Menu.NONE, R.string.tab_title_log_out);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menuItem.setIcon(R.drawable.tab_icon_log_out_selector);
        } else {
            MenuItem menuItem = menu.add(Menu.NONE, MENU_SUPPORT, Menu.NONE, R.string.tab_title_support);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem.setIcon(R.drawable.tab_icon_support_selector);

            menuItem = menu.add(Menu.NONE, MENU_JOIN_US, Menu.NONE, R.string.tab_title_join_us);
            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem.setIcon(R.drawable.tab_icon_join_us_selector);

            menuItem = menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.tab_title_about);

            if (sdkVersion >= 11)
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menuItem.setIcon(R.drawable.tab_icon_about_selector);
        }

        // Language and exit are added in both states; their action-bar placement follows the login
        // state.
        MenuItem menuItem = menu.add(Menu.NONE, MENU_LANGUAGE, Menu.NONE, R.string.tab_title_language);
        if (sdkVersion >= 11)
            menuItem.setShowAsAction(isLogin ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setIcon(R.drawable.tab_icon_exit_selector);

        menuItem = menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.tab_title_exit);
        if (sdkVersion >= 11)
            menuItem.setShowAsAction(isLogin ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        menuItem.setIcon(R.drawable.tab_icon_exit_selector);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled ids return true; unknown ids fall to the superclass.
        boolean result = true;
        Intent intent;
        switch (item.getItemId()) {
            case MENU_LOGIN:
                showLoginScreen();
                break;
            case MENU_BUY_NOW:
                buyNow();
                break;
            case MENU_COUNTRY:
                showCountries();
                break;
            case MENU_SETTINGS:
                // Navigation items start the target screen and finish this one, so these screens
                // replace each other rather than stacking up.
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                finish();
                break;
            case MENU_PROFILE:
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                finish();
                break;
            case MENU_MY_DATA_USAGE:
                intent = new Intent(this, DataUsageActivity.class);
                startActivity(intent);
                finish();
                break;
            case MENU_LOG_OUT:
                logOut();
                break;
            case MENU_SUPPORT:
                intent = new Intent(this, SupportActivity.class);
                startActivity(intent);
                finish();
                break;
            case MENU_ABOUT:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                finish();
                break;
            case MENU_JOIN_US:
                intent = new Intent(this, JoinUsActivity.class);
                startActivity(intent);
                finish();
                break;
            case MENU_LANGUAGE:
                // Built by onCreateDialog on first use.
                showDialog(DIALOG_LANGUAGE);
                break;
            case MENU_EXIT:
                showExitDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }
        return result;
    }

    /**
     * Disconnects only if a connection is up or being set up, then clears the login and connection
     * flags. It cancels the notification and replaces this screen with the login screen.
     */
    protected void logOut() {
        if (mVpnPreferences.isConnect() || mVpnPreferences.isConnecting()) {
            mVpnConnectionManager.disconnect(getApplicationContext());
        }

        mVpnPreferences.setLogin(false);
        mVpnPreferences.setConnect(false);
        mVpnPreferences.setConnecting(false);

        NotificationHelper.cancel(this);

        showLoginScreen();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Lists the languages with the current one first in getOrderedLangList's order. The
            // preselected index comes from the sorted list by the current language's name.
            case DIALOG_LANGUAGE:
                if (mPreferences == null)
                    mPreferences = new Preferences(this);
                final int curLangId = mPreferences.getLanguage();
                final LangList langList = new LangList(this);
                final CharSequence[] languages = langList.getOrderedLangList(curLangId);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.select_lang_title));

                int selected = langList.getSortedLangIdByLangName(langList.getLangNameByLangId(curLangId));
                builder.setSingleChoiceItems(languages, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        final int tempLangId = langList.getLangIdByLangName(languages[item]);
                        // Picking the language already in use does nothing. Any other choice is
                        // stored and confirmed through DIALOG_SUBMIT.
                        if (tempLangId != curLangId) {
                            mSelectLanguage = tempLangId;
                            showDialog(DIALOG_SUBMIT);
                        }
                        // removeDialog discards the cached dialog so the next showDialog rebuilds
                        // it with the then-current language, since curLangId is captured here.
                        removeDialog(DIALOG_LANGUAGE);
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_SUBMIT:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.require_resteart));
                builder.setPositiveButton(getResources().getString(R.string.btn_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The language is saved before the process ends, so the restarted
                                // app reads it.
                                mPreferences.setLanguage(mSelectLanguage);
                                Intent mStartActivity = new Intent(BaseActivity.this, LoginActivity.class);
                                int mPendingIntentId = 0;
                                PendingIntent mPendingIntent = PendingIntent.getActivity(BaseActivity.this,
                                        mPendingIntentId, mStartActivity, 0);
                                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                // Schedules LoginActivity for about 1000 ms from now, then
                                // System.exit ends the process. The alarm brings the app back in a
                                // fresh process using the new language.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                System.exit(1);
                            }
                        });
                builder.setNegativeButton(getResources().getString(R.string.btn_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    protected void createDialogs() {
        // The progress dialog ignores cancel and outside touches, but the key listener below still
        // lets the back key dismiss it and consumes that key.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mProgressDialog.dismiss();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * On confirmation it disconnects if connected or connecting, clears the connection flags and
     * sets power-on to false. It then cancels the notification and finishes this activity.
     */
    protected void createExitDialog() {
        mDialogExit = new AlertDialog.Builder(this)//
                .setTitle(getResources().getString(R.string.btn_quit))//
                .setPositiveButton(getResources().getString(R.string.btn_yes),//
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mVpnPreferences.isConnect() || mVpnPreferences.isConnecting()) {
                                    mVpnConnectionManager.disconnect(getApplicationContext());
                                }
                                mVpnPreferences.setConnect(false);
                                mVpnPreferences.setConnecting(false);
                                mVpnPreferences.setPowerOn(false);

                                NotificationHelper.cancel(BaseActivity.this);

                                mDialogExit.dismiss();
                                finish();
                            }
                        }).setNegativeButton(getResources().getString(R.string.btn_no),//
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mDialogExit.dismiss();
                            }
                        }).create();
    }

    /**
     * The exit dialog is built lazily, once per instance, and reused afterwards.
     */
    protected void showExitDialog() {
        if (mDialogExit == null)
            createExitDialog();
        mDialogExit.show();
    }

    void buyNow() {
        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://vpn-store.example/pcbuy/"));
        startActivity(i);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leads to the login screen and returns true, so the default back handling
        // never runs here.
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                showLoginScreen();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Opens the login screen and finishes this one.
     */
    protected void showLoginScreen() {
        Intent i = new Intent(this, LoginActivity.class);
        if (OcsVpnApi.IS_ICS) {
            // Clearing the task takes effect only with a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // Without the task-clearing flags, the login screen is kept out of history and out of
            // the recents list instead.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        startActivity(i);
        finish();
    }

    /**
     * The country can't be changed while a connection is up or being set up; a hint is shown
     * instead. Otherwise loadCountries runs with a progress display.
     */
    private void showCountries() {
        if (mVpnPreferences.isConnect() || mVpnPreferences.isConnecting()) {
            final DialogControl dialogHint = new DialogControl(this);
            dialogHint.hideTitleAndIcon();
            dialogHint.setMessageDisplay(getString(R.string.cant_change_country));
            dialogHint.setFirstButton(getString(R.string.dialoghint_btn_close), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogHint.dismiss();
                }
            });
            dialogHint.show();
        } else {
            loadCountries(true);
        }
    }

    /**
     * Asks for the list again when the last loader delivery is over an hour old or no list has
     * been loaded yet. Otherwise it shows the cached list when showProgress is set. Example: a
     * timestamp 90 minutes old gives 5,400,000 > 3,600,000, so a request goes out; 30 minutes with
     * a loaded list gives 1,800,000 and opens the dialog directly.
     */
    protected void loadCountries(boolean showProgress) {
        //use preferences
        long currentTimeInMillis = System.currentTimeMillis();
        final long downloadPeriod = currentTimeInMillis - mPreferences.getDownloadCountriesTime();
        if ((downloadPeriod > TIME_ONE_HOUR) || mCountriesList == null) {
            Request request;
            if (showProgress) {
                // showProgress picks the foreground or the background variant of the countries
                // request.
                request = BaseRequestFactory.getCountriesRequest();
            } else {
                request = BaseRequestFactory.getCountriesInBackgroundRequest();
            }
            mRequestManager.execute(request, this);
            // Tracked so the callbacks below only act on this request.
            mRequestList.add(request);
            if (showProgress)
                mProgressDialog.show();
            // Stores whether the countries dialog should open once the loader delivers the new
            // data; onLoadFinished reads and clears this flag.
            mPreferences.setDownloadCountries(showProgress);
        } else {
            if (showProgress)
                showCountriesDialog();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);

            mProgressDialog.dismiss();

            Logger.d(TAG, "onRequestFinished");
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);

            mProgressDialog.dismiss();

            Logger.d(TAG, "onRequestConnectionError", "statusCode: " + statusCode);

            showErrorDialog();
        }
    }

    /** The error dialog for a request that failed: the general error text and a close button. */
    protected void showErrorDialog() {
        final DialogControl errorDialog = new DialogControl(this);
        errorDialog.setFirstButton(getString(R.string.dialoghint_btn_close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorDialog.dismiss();
            }
        });
        errorDialog.setTitle(getString(R.string.title_error));
        errorDialog.setMessageDisplay(getString(R.string.notification_error_toast));
        errorDialog.show();
    }

    @Override
    public void onRequestDataError(Request request) {
        if (mRequestList.contains(request)) {
            mRequestList.remove(request);

            mProgressDialog.dismiss();

            Logger.d(TAG, "onRequestDataError");
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        // nothing to do
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ProviderCriteria criteria = new ProviderCriteria();

        criteria.addSortOrder(DbPerson.Columns.COUNTRY, true);

        return new CursorLoader(BaseActivity.this,//
                DbPerson.CONTENT_URI, DbPerson.PROJECTION, null, null, criteria.getOrderClause()//
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor cursor) {
        Logger.d(TAG, "onLoadFinished");

        if (cursor != null && cursor.moveToFirst()) {
            // This timestamp, not the request's completion, is what loadCountries compares against
            // TIME_ONE_HOUR.
            mPreferences.setDownloadCountriesTime(System.currentTimeMillis());

            int columnCountry = cursor.getColumnIndex(DbPerson.Columns.COUNTRY.getName());
            int columnDefault = cursor.getColumnIndex(DbPerson.Columns.DEFAULT.getName());
            int columnIpWithCert = cursor.getColumnIndex(DbPerson.Columns.IP.getName());
            int columnIp = cursor.getColumnIndex(DbPerson.Columns.IPWITHOUTECNRYPT.getName());

            mCountriesList = new ArrayList<VPNServer>();
            VPNServer vpnServer;

            do {
                vpnServer = new VPNServer();
                vpnServer.setCountry(cursor.getString(columnCountry));
                // An integer value of 1 in DEFAULT marks the default server; any other value does
                // not.
                vpnServer.setDefault(cursor.getInt(columnDefault) == 1);
                vpnServer.setIpWithCert(cursor.getString(columnIpWithCert));
                vpnServer.setIp(cursor.getString(columnIp));
                mCountriesList.add(vpnServer);
            } while (cursor.moveToNext());

            mCountriesNameList = new ArrayList<String>();

            // Sorts by VPNServer's natural ordering, before the name list is built, so both lists
            // share the same order.
            Collections.sort(mCountriesList);

            for (VPNServer vpnS : mCountriesList) {
                // A country stored as the text "null", in any case, is renamed "Unknown" in both
                // the server and the name list.
                if (vpnS.getCountry().equalsIgnoreCase("null")) {
                    vpnS.setCountry("Unknown");
                    mCountriesNameList.add("Unknown");
                } else {
                    mCountriesNameList.add(vpnS.getCountry());
                }
            }

            mCountriesIsDownloaded = mCountriesList.size() > 0;

            //1 first run
            if (!mPreferences.getFirstRun() && mCountriesList.size() > 0) {

                //get default country
                VPNServer serverTemp = null;
                // Uses the first server marked default, or failing that the first one in sorted
                // order.
                for (VPNServer vpnServerTemp : mCountriesList) {
                    if (vpnServerTemp.isDefault()) {
                        serverTemp = vpnServerTemp;
                        break;
                    }
                }
                if (serverTemp == null) {
                    serverTemp = mCountriesList.get(0);
                }

                //create vpn profile
                mVpnConnectionManager.createVpnProfile(serverTemp.getIpWithCert());

                //write tmp preferences
                mVpnPreferences.setIpWithCert(serverTemp.getIpWithCert());
                mVpnPreferences.setIp(serverTemp.getIp());
                mVpnPreferences.setCountry(serverTemp.getCountry());
                mVpnPreferences.setId(Util.VPN_NAME);

                //write preferences
                mPreferences.setFirstRun(true);
                mPreferences.setAutoAfterSleep(false);
                mPreferences.setAutoWhenOnline(false);
                mPreferences.setAutoWhenPowerOn(false);
                // Billing day "1" is stored together with the account number.
                mPreferences.setBillingDate("1", mVpnPreferences.getAccountNumber());
                mPreferences.setCellularDataLimit("1Gb");
                mPreferences.setDataCompress(true);
                //default is manual mode protection
                mPreferences.setProtectionModeIsManual(true);
            }

            //2 other run
            if (mVpnPreferences.getCountry() != null) {
                // Matches the saved country by exact name and refreshes its addresses from the new
                // data. If no server matches, the stored values stay as they were.
                for (VPNServer vpnS : mCountriesList) {
                    if (vpnS.getCountry().equals(mVpnPreferences.getCountry())) {
                        //write tmp preferences
                        mVpnPreferences.setIpWithCert(vpnS.getIpWithCert());
                        mVpnPreferences.setIp(vpnS.getIp());
                        mVpnPreferences.setCountry(vpnS.getCountry());
                        break;
                    }
                }
            }

            // One-shot: the flag is cleared before showing, so later reloads don't reopen the
            // dialog.
            if (mPreferences.getDownloadCountries()) {
                mPreferences.setDownloadCountries(false);
                showCountriesDialog();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Runs only until first-run setup has been done, starting a background request with no
     * progress dialog.
     */
    private void checkAndDownloadCountries() {
        if (!mPreferences.getFirstRun()) {
            Logger.d(TAG, "checkAndDownloadCountries");
            loadCountries(false);
        }
    }

    /**
     * Requires both country lists to be built; the name at index i labels the server at index i.
     */
    protected void showCountriesDialog() {
        CharSequence[] cListCharSequence = mCountriesNameList.toArray(
                new CharSequence[mCountriesNameList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.country_choice));

        // Preselects the saved country, or the first entry when none matches. Example: with
        // servers A, B, C and B saved, index 1 is checked.
        int defaultCheckedItem = 0;
        for (VPNServer vpnServer : mCountriesList) {
            if (vpnServer.getCountry().equals(mVpnPreferences.getCountry())) {
                defaultCheckedItem = mCountriesList.indexOf(vpnServer);
                break;
            }
        }

        builder.setSingleChoiceItems(cListCharSequence, defaultCheckedItem,//
                new DialogInterface.OnClickListener() {

                    // The chosen server's addresses and country replace the stored ones, and a VPN
                    // profile is created for its cert address.
                    public void onClick(DialogInterface dialogInterface, int item) {
                        //write tmp preferences
                        mVpnPreferences.setIp(mCountriesList.get(item).getIp());
                        mVpnPreferences.setIpWithCert(mCountriesList.get(item).getIpWithCert());
                        mVpnPreferences.setCountry(mCountriesList.get(item).getCountry());

                        //create vpn profile
                        mVpnConnectionManager.createVpnProfile(mCountriesList.get(item).getIpWithCert());

                        mDialogCountries.dismiss();
                    }
                }
        );

        mDialogCountries = builder.create();
        mDialogCountries.show();
    }
}
