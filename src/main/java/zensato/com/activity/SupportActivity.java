/*
 * Android screen for VPN support tasks: reinstalling the client certificate, sending diagnostic
 * logs, resending the account number, and opening help screens or support web pages. Network calls
 * go through the inherited request manager with this activity as listener, and a request is
 * handled on completion only if it was added to mRequestList. A certificate reinstall runs as a
 * chain of generate, part and SHA1 requests, after which CertApi installs the certificate. Two
 * flags, one set by CertApi's listener and one by onActivityResult, must both be true for onResume
 * to create the VPN profile and possibly reconnect. Log sending runs on a background task that
 * writes a support file, pings a host and posts that file and the app log as a multipart upload.
 */
package zensato.com.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.vpn.VpnState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.velritro.data.requestmanager.BaseRequestFactory;
import com.velritro.factory.AddLogTicketJsonFactory;
import com.foxykeep.datadroid.requestmanager.Request;
import com.brameno.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import zensato.com.R;
import zensato.com.cert.CertApi;
import zensato.com.manager.VpnConnectionManager;
import zensato.com.util.DialogControl;
import zensato.com.util.ExternalIp;
import zensato.com.util.LogFile;
import zensato.com.util.Logger;
import zensato.com.util.NotificationHelper;
import zensato.com.util.SupportFile;
import zensato.com.vpn4.OcsVpnApi;

/**
 * Serves as the click listener for every button wired in onCreate, and its request callbacks
 * receive the results of the requests started here.
 */
public class SupportActivity extends BaseActivity implements View.OnClickListener
{
    private static final String TAG = SupportActivity.class.getSimpleName();
    /**
     * Created anew on each sendLog run and made non-cancelable, so it stays up until onPostExecute
     * dismisses it.
     */
    protected ProgressDialog mSendLogProgressDialog;
    /**
     * Built once in createDialog; shown after the log file is cleared, with a fixed success
     * message.
     */
    private DialogControl mDialogClearLogFile;
    /**
     * Built once without title or message; onRequestFinished sets the success or error text before
     * each show.
     */
    private DialogControl mDialogResendAN;
    /**
     * Set when the user backs out of the reinstall progress dialog. The next tracked request that
     * finishes then takes the failure path, which ends the certificate chain and clears this flag
     * again.
     */
    private boolean mDismiss;
    /**
     * Holds the success value reported by CertApi's install listener; cleared just before each
     * CertApi run so an older result cannot carry over.
     */
    private boolean mReInstallCertComplete;
    /**
     * Set only by a RESULT_OK for request code 101 in onActivityResult; onResume needs both this
     * and mReInstallCertComplete before it acts.
     */
    private boolean mReInstallCertCompleteResult;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.support_activity );
        findViewById( R.id.btnReinstallCertificate ).setOnClickListener( this );
        findViewById( R.id.btnSendLog ).setOnClickListener( this );
        findViewById( R.id.btnResendACN ).setOnClickListener( this );
        findViewById( R.id.btnHowToSetupVPN ).setOnClickListener( this );
        findViewById( R.id.btnFAQ ).setOnClickListener( this );
        findViewById( R.id.btnGoToSupport ).setOnClickListener( this );
        findViewById( R.id.btnClearLog ).setOnClickListener( this );
        findViewById( R.id.btnHowToUninstall ).setOnClickListener( this );

        // The diagnostic switch shows or hides both log buttons together.
        SwitchButton cbDiagnosicLog = (SwitchButton) findViewById( R.id.cbDiagnosicLog );
        cbDiagnosicLog.setOnCheckChangeListener( new SwitchButton.OnCheckChangeListener()
        {

            @Override
            public void changeState( boolean state )
            {
                findViewById( R.id.btnSendLog ).setVisibility( state ? View.VISIBLE : View.GONE );
                findViewById( R.id.btnClearLog ).setVisibility( state ? View.VISIBLE : View.GONE );
            }

            @Override
            public void cantConnect()
            {
            }
        } );

        // This switch shows or hides the reinstall button alone.
        SwitchButton cbReinstallCertificate = (SwitchButton) findViewById( R.id.cbReinstallCertificate );
        cbReinstallCertificate.setOnCheckChangeListener( new SwitchButton.OnCheckChangeListener()
        {

            @Override
            public void changeState( boolean state )
            {
                findViewById( R.id.btnReinstallCertificate ).setVisibility( state ? View.VISIBLE : View.GONE );
            }

            @Override
            public void cantConnect()
            {
            }
        } );
        // Hiding the switch row and forcing both log buttons visible means the diagnostic switch
        // listener above never decides what the user sees.
        findViewById( R.id.rlDiagnosicLog ).setVisibility( View.GONE );
        findViewById( R.id.btnSendLog ).setVisibility( View.VISIBLE );
        findViewById( R.id.btnClearLog ).setVisibility( View.VISIBLE );
        // Dialogs are built here, before any click can need them.
        createDialog();
        // Without an installed certificate there is nothing to reinstall, so the whole row is
        // hidden.
        if ( !mVpnPreferences.getCertIsInstall() )
        {
            findViewById( R.id.rlReinstallCertificate ).setVisibility( View.GONE );
        }

    }

    private void reinstallCertificate()
    {
        // Confirmation dialog; only the OK button starts the reinstall.
        final DialogControl reinstallDialog = new DialogControl( SupportActivity.this );
        reinstallDialog.setTitle( getString( R.string.reinstall_certificate ) );
        reinstallDialog.setMessageDisplay( getString( R.string.reinstall_certificate_notify ) );

        reinstallDialog.setFirstButton( getString( R.string.btn_ok ),
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        reinstallDialog.dismiss();
                        Logger.d( TAG, "install cert",
                                "connect: " + mVpnPreferences.isConnect() + " connecting: " + mVpnPreferences.isConnecting() );
                        // The active time is reset to zero on both paths below, before any request
                        // starts.
                        mVpnPreferences.setActiveTime( 0L );
                        // When the VPN is idle the generate request starts at once. Otherwise the
                        // VPN is disconnected first, and the install-cert preference makes
                        // mConnectivityReceiver start the same request once the DISCONNECTING
                        // broadcast arrives.
                        if ( !mVpnPreferences.isConnect() && !mVpnPreferences.isConnecting() )
                        {
                            Logger.d( TAG, "install cert", "!isConnect" );
                            Request request = BaseRequestFactory.getCertGenerateRequest();
                            request.put( "license", mVpnPreferences.getAccountNumber() );
                            mRequestManager.execute( request, SupportActivity.this );
                            // Only requests in mRequestList are handled by onRequestFinished and
                            // the error callbacks; this one starts the generate, part, SHA1 chain.
                            mRequestList.add( request );
                        }
                        else
                        {
                            Logger.d( TAG, "install cert", "isConnect" );
                            mVpnConnectionManager.disconnect( getApplicationContext() );
                            NotificationHelper.showNotification( SupportActivity.this, getString( R.string.ocs_notify ),
                                    getString( R.string.notification_not_running ), R.drawable.icon_zensato_red );
                            // Read and cleared by mConnectivityReceiver, so the chain starts once
                            // for this disconnect.
                            mPreferences.setInstallCert( true );
                            // The back key closes the progress dialog but not the requests in
                            // flight; mDismiss makes the next finished request stop the chain
                            // instead of moving on.
                            mProgressDialog.setOnKeyListener( new DialogInterface.OnKeyListener()
                            {

                                @Override
                                public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
                                {
                                    boolean handled = false;
                                    if ( keyCode == KeyEvent.KEYCODE_BACK )
                                    {
                                        mProgressDialog.dismiss();
                                        findViewById( R.id.btnReinstallCertificate ).setEnabled( true );
                                        mDismiss = true;
                                        handled = true;
                                    }
                                    return handled;
                                }
                            } );
                            mProgressDialog.setMessage( getString( R.string.cert_generate ) );
                            mProgressDialog.show();
                        }
                        // Disabled on both paths; it is enabled again by the back key, a failed or
                        // dismissed result, either error callback, or the final SHA1 step.
                        findViewById( R.id.btnReinstallCertificate ).setEnabled( false );
                    }
                } );

        reinstallDialog.setSecondButton( getString( R.string.btn_cancel ),
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        reinstallDialog.dismiss();
                    }
                } );
        reinstallDialog.show();
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.btnHowToSetupVPN:
                startActivity( new Intent( getBaseContext(), HowToSetupActivity.class ) );
                break;
            case R.id.btnFAQ:
                startActivity( new Intent( getBaseContext(), FAQActivity.class ) );
                break;
            case R.id.btnHowToUninstall:
                startActivity( new Intent( getBaseContext(), HowToUninstallActivity.class ) );
                break;
            case R.id.btnSendLog:
                sendLog();
                break;
            case R.id.btnClearLog:
                // The file is cleared before the dialog appears, and the dialog always reports
                // success.
                LogFile.clearLogFile();
                mDialogClearLogFile.show();
                break;
            case R.id.btnGoToSupport:
                // A user who is not logged in gets the fixed ticket page in the browser; a
                // logged-in user gets a per-account auto-login link fetched by goToSite.
                if ( !mVpnPreferences.isLogin() )
                {
                    final String link = "https://www.portal.example/userportal/submitticket.php";
                    Intent intent = new Intent( Intent.ACTION_VIEW ).setData( Uri.parse( link ) );
                    startActivity( intent );
                }
                else
                    goToSite();
                break;
            case R.id.btnResendACN:
                resendAccountNumber();
                break;
            case R.id.btnReinstallCertificate:
                reinstallCertificate();
                break;
            default:
                break;
        }
    }

    private void resendAccountNumber()
    {
        // The outcome appears through mDialogResendAN in onRequestFinished; connection and data
        // errors only dismiss the progress dialog.
        Request request = BaseRequestFactory.getResendANRequest();
        request.put( "license", mVpnPreferences.getAccountNumber() );
        mRequestManager.execute( request, this );
        mRequestList.add( request );
        mProgressDialog.show();
    }

    private void createDialog()
    {
        // Its close button only dismisses it; the title and message never change.
        mDialogClearLogFile = new DialogControl( this );
        mDialogClearLogFile.setTitle( getString( R.string.notify_success ) );
        mDialogClearLogFile.setFirstButton( getString( R.string.dialoghint_btn_close ),
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        mDialogClearLogFile.dismiss();
                    }
                } );
        mDialogClearLogFile.setMessageDisplay( getString( R.string.clear_diagnostic ) );

        // Only the close button is set here, because the text depends on the result.
        mDialogResendAN = new DialogControl( this );
        mDialogResendAN.setFirstButton( getString( R.string.dialoghint_btn_close ),
                new View.OnClickListener()
                {
                    public void onClick( View v )
                    {
                        mDialogResendAN.dismiss();
                    }
                } );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.d( TAG, "Resume", " " + mReInstallCertComplete + " " + mReInstallCertCompleteResult );
        // Rows are hidden here but never shown again by this class, so they stay hidden for the
        // life of the activity.
        if ( !mVpnPreferences.isLogin() )
        {
            findViewById( R.id.rlResendACN ).setVisibility( View.GONE );
            findViewById( R.id.rlReinstallCertificate ).setVisibility( View.GONE );
        }
        // With IS_ICS the reinstall row is hidden whatever the login state.
        if ( OcsVpnApi.IS_ICS )
        {
            findViewById( R.id.rlReinstallCertificate ).setVisibility( View.GONE );
        }
        // Registered on every resume and paired with the unregister in onPause.
        registerReceiver( mConnectivityReceiver, new IntentFilter( "vpn.connectivity" ) );

        // Both signals must agree: CertApi's listener reported success, and the activity result
        // for code 101 was RESULT_OK.
        if ( mReInstallCertComplete && mReInstallCertCompleteResult )
        {
            // Acted on once: a later resume doesn't install again.
            mReInstallCertComplete = false;
            mReInstallCertCompleteResult = false;
            mVpnPreferences.setCertIsInstall( true );
            // The connection manager must be set up before a profile can be created or a
            // connection started.
            initVpnConnectionManager();
            // The new profile uses the certificate-based server address stored in preferences.
            mVpnConnectionManager.createVpnProfile( mVpnPreferences.getIpWithCert() );
            // An automatic reconnect happens only when protection mode is not manual; after that
            // it needs checkNotExprire to pass and the VPN to be neither connected nor connecting.
            if ( !mPreferences.isProtectionModeIsManual() )
            {
                Logger.d( TAG, "changeState", "state: " + true );
                if ( NotificationHelper.checkNotExprire( this ) )
                {
                    if ( !mVpnPreferences.isConnect() && !mVpnPreferences.isConnecting() )
                    {
                        // The manager gets the activity before connect; the notification then
                        // shows the yellow activating state.
                        mVpnConnectionManager.setActivity( this );
                        mVpnConnectionManager.connect( getApplicationContext(), VpnConnectionManager.ConnectType.FROM_USER );
                        final String activating = getString( R.string.app_name_display ) + " "
                                + getString( R.string.activating );
                        NotificationHelper.showNotification( this, getString( R.string.ocs_notify ), activating,
                                R.drawable.icon_zensato_yellow );
                    }
                }
                else
                {
                    // When checkNotExprire fails, the listener is registered first so the actions
                    // on the notification shown next can reach this activity.
                    NotificationHelper
                            .setNotificationActionListener( new NotificationHelper.NotificationActionListener()
                            {

                                @Override
                                public void goToSite()
                                {
                                    // Unlike the activity's own goToSite, this path does not
                                    // disable the support button while the link request runs.
                                    Request request = BaseRequestFactory.getGetAutoLoginLinkRequest();
                                    request.put( "license", mVpnPreferences.getAccountNumber() );
                                    mRequestManager.execute( request, SupportActivity.this );
                                    mRequestList.add( request );
                                    mProgressDialog.show();
                                }

                                @Override
                                public void sendWarning()
                                {
                                    // This request is not added to mRequestList, so
                                    // onRequestFinished ignores its result.
                                    Request request = BaseRequestFactory.getSendWarningRequest();
                                    request.put( "license", mVpnPreferences.getAccountNumber() );
                                    mRequestManager.execute( request, SupportActivity.this );
                                }
                            } );
                    NotificationHelper.showExprireNotification( this );
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.d( TAG, "onPause" );
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is logged and pausing goes on.
        try
        {
            unregisterReceiver( mConnectivityReceiver );
        }
        catch ( Exception e )
        {
            Logger.e( TAG, "onPause", e );
        }
        // The manager may not exist yet, because onResume creates it only after a successful
        // reinstall.
        if ( mVpnConnectionManager != null )
        {
            mVpnConnectionManager.onDestroy( getApplicationContext() );
        }
    }

    private void sendLog()
    {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker,
        // so the ping and HTTP upload block the worker rather than the screen.
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected void onPreExecute()
            {
                // Disabled until onPostExecute, so a second upload cannot start while one runs.
                findViewById( R.id.btnSendLog ).setEnabled( false );
                mSendLogProgressDialog = new ProgressDialog( SupportActivity.this );
                mSendLogProgressDialog.setMessage( getString( R.string.send_log_support ) );
                mSendLogProgressDialog.setCancelable( false );
                mSendLogProgressDialog.setCanceledOnTouchOutside( false );
                mSendLogProgressDialog.show();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground( Void... params )
            {
                Logger.d( TAG, "sendLog", "doInBackground" );
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                        CONNECTIVITY_SERVICE );
                NetworkInfo wifi = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
                NetworkInfo mobile = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
                // Header block: app name, version, user email and the protocol in use.
                String log = "";
                log += "APP: " + getString( R.string.tab_title_zensato );
                log += "\nAPP VERSION: " + getString( R.string.version_number );
                log += "\nUSER EMAIL ADDRESS: " + mVpnPreferences.getEmail();
                // IS_ICS wins first; otherwise an installed certificate selects L2TP/IPSec with a
                // certificate and plain L2TP is the fallback.
                if ( OcsVpnApi.IS_ICS )
                    log += "\n\nPROTOCOL USED: IPSec + PSK + XAUTH";
                else if ( mVpnPreferences.getCertIsInstall() )
                    log += "\n\nPROTOCOL USED: L2TP/IPSec CRT";
                else
                    log += "\n\nPROTOCOL USED: L2TP";

                // writeBegin and writeEnd bracket everything this run writes to the support file.
                SupportFile.writeBegin();
                SupportFile.writeLog( log );
                // A device without Wi-Fi or without mobile data has no info for it.
                String networkInfo = "\n\n Wi-Fi state: " + ( wifi != null && wifi.isConnected() ? "CONNECTED" : "DISCONNECTED" );
                networkInfo += "\n MOBILE state: " + ( mobile != null && mobile.isConnected() ? "CONNECTED" : "DISCONNECTED" );

                // Wi-Fi is switched on temporarily to read its info and restored afterwards
                boolean disable = false;
                WifiManager wifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE );
                if ( !wifiManager.isWifiEnabled() )
                {
                    disable = true;
                    wifiManager.setWifiEnabled( true );
                }
                // While the VPN is up or connecting, the stored external IP is used if there is
                // one; otherwise ExternalIp.executeGet fetches it now.
                if ( ( mVpnPreferences.isConnect() || mVpnPreferences.isConnecting() )
                        && mVpnPreferences.getExternalIp() != null )
                    networkInfo += "\n\nEXTERNAL IP: " + mVpnPreferences.getExternalIp();
                else
                    networkInfo += "\n\nEXTERNAL IP: " + ExternalIp.executeGet();
                WifiInfo wifiInf = wifiManager.getConnectionInfo();
                Logger.d( TAG, "sendLog", "Wi-Fi MAC ADDRESS: " + wifiInf.getMacAddress() );
                // Read after Wi-Fi was switched on above, so the MAC comes from an enabled
                // adapter.
                networkInfo += "\n\n Wi-Fi MAC ADDRESS: " + wifiInf.getMacAddress();
                SupportFile.writeLog( networkInfo );

                String pingAndTraceRouteURL = "api.service.example";
                String pingResult = "\n";
                BufferedReader in = null;
                try
                {
                    // "-c 4" limits ping to four echo requests, so the process ends by itself and
                    // the read loop reaches end of stream.
                    String str = "ping -c 4 " + pingAndTraceRouteURL;
                    Runtime runtime = Runtime.getRuntime();
                    Process proc = runtime.exec( str );
                    in = new BufferedReader( new InputStreamReader( proc.getInputStream() ) );
                    String inputLine;
                    while ( ( inputLine = in.readLine() ) != null )
                    {
                        // Each output line is prefixed with a newline, so the block starts on its
                        // own line in the support file.
                        pingResult += "\n" + inputLine;
                    }

                    Logger.d( TAG, "sendLog", "pingResult: " + pingResult );
                    SupportFile.writeLog( pingResult );
                }
                catch ( IOException e )
                {
                    // A failed ping is only logged; the rest of the support file is still written
                    // and uploaded.
                    Logger.e( TAG, "sendLog", e );
                }
                finally
                {
                    try
                    {
                        if ( in != null )
                            in.close();
                    }
                    catch ( IOException e )
                    {
                    }
                }

                SupportFile.writeTime();
                // mCountriesList is written through its string form.
                SupportFile.writeLog( "SERVER ADDRESSES LIST: \n" + mCountriesList + "\n" );
                SupportFile.writeEnd();
                // Wi-Fi is switched back off only if this run switched it on.
                if ( disable )
                {
                    wifiManager.setWifiEnabled( false );
                }

                // The "ocs.server" system property can replace the default base address; license,
                // app version and Android release go in the query string.
                String urlServer = System.getProperty( "ocs.server", "https://203.0.113.10" ) + "/api/0/addLogTicket?api_key=YOUR_API_KEY&license="
                        + mVpnPreferences.getAccountNumber() + "&software_version=" + getString( R.string.version_number ) + "&os_version="
                        + Build.VERSION.RELEASE;
                HttpURLConnection conn = null;
                DataOutputStream dos = null;
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Marks each part of the multipart body; the Content-Type header and every
                // delimiter below must use this same value.
                String boundary = "---------------------------193531931418651";
                try
                {
                    // ------------------ CLIENT REQUEST

                    // open a URL connection
                    Logger.d( TAG, "sendLog", "Starting Http File Sending" );
                    URL url = new URL( urlServer );

                    // Open a HTTP connection to the URL
                    conn = (HttpURLConnection) url.openConnection();

                    // Allow Inputs
                    conn.setDoInput( true );

                    // Allow Outputs
                    conn.setDoOutput( true );

                    // Don't use a cached copy.
                    conn.setUseCaches( false );

                    // Use a post method.
                    conn.setRequestMethod( "POST" );

                    conn.setRequestProperty( "Connection", "Keep-Alive" );

                    conn.setRequestProperty( "Content-Type", "multipart/form-data;boundary=" + boundary );

                    dos = new DataOutputStream( conn.getOutputStream() );

                    dos.writeBytes( "Content-Type: multipart/form-data;boundary=" + boundary );
                    dos.writeBytes( lineEnd );

                    // First part: the support file, sent as base64 text under the field name
                    // "support_file".
                    dos.writeBytes( twoHyphens + boundary + lineEnd );
                    String param = "support_file";
                    dos.writeBytes( "Content-Disposition: form-data; name=\"" + param + "\"" );
                    String filename = "support_file.txt";
                    dos.writeBytes( "; filename=\"" + filename + "\"" + lineEnd );
                    dos.writeBytes( "Content-Type: text/plain" + lineEnd );
                    dos.writeBytes( "Content-Transfer-Encoding: base64" + lineEnd + lineEnd );
                    // An absent file gives an empty string, so the part is still sent but carries
                    // no data.
                    dos.writeBytes( getBase64FromFile( SupportFile.pathToSupportFile() ) );

                    dos.writeBytes( lineEnd );
                    // Second part: the app log file, in the same form under "log_file".
                    dos.writeBytes( twoHyphens + boundary + lineEnd );
                    param = "log_file";
                    dos.writeBytes( "Content-Disposition: form-data; name=\"" + param + "\"" );
                    filename = "log_file.txt";
                    dos.writeBytes( "; filename=\"" + filename + "\"" + lineEnd );
                    dos.writeBytes( "Content-Type: text/plain" + lineEnd );
                    dos.writeBytes( "Content-Transfer-Encoding: base64" + lineEnd + lineEnd );
                    dos.writeBytes( getBase64FromFile( LogFile.pathToLogFile() ) );

                    dos.writeBytes( lineEnd );

                    // The closing delimiter has two hyphens after the boundary and ends the
                    // multipart body.
                    dos.writeBytes( twoHyphens + boundary + twoHyphens + lineEnd );
                    Logger.d( TAG, "sendLog", "Headers are written" );

                    dos.flush();

                    // ------------------ read the SERVER RESPONSE

                    conn.connect();
                    // getResponseCode sends the request if needed and blocks until the status line
                    // arrives.
                    Logger.d( TAG, "sendLog", "File Sent, Response: " + conn.getResponseCode() );

                    InputStream is = conn.getInputStream();

                    StringBuffer sb = new StringBuffer();
                    int ch;

                    // Each byte read becomes one char, so the reply is taken byte by byte rather
                    // than decoded as UTF-8.
                    while ( ( ch = is.read() ) != -1 )
                    {
                        sb.append( (char) ch );
                    }
                    // The returned bundle holds "type", "message" and "data"; only "type" affects
                    // the result.
                    Bundle response = AddLogTicketJsonFactory.parseResult( sb.toString() );
                    Logger.d( TAG, "sendLog", "Response TYPE: " + response.getBoolean( "type" ) );
                    Logger.d( TAG, "sendLog", "Response MESSAGE: " + response.getString( "message" ) );
                    Logger.d( TAG, "sendLog", "Response DATA: " + response.getString( "data" ) );

                    // True only when the server's "type" is true; any exception falls through to
                    // false below.
                    return response.getBoolean( "type" );
                }
                catch ( Exception e )
                {
                    Logger.e( TAG, "sendLog", e );
                }
                finally
                {
                    if ( dos != null )
                        try
                        {
                            dos.close();
                        }
                        catch ( IOException e )
                        {
                        }
                    // Also ends the response stream.
                    if ( conn != null )
                        conn.disconnect();
                }

                return false;
            }

            @Override
            protected void onPostExecute( Boolean result )
            {
                Logger.d( TAG, "sendLog", "onPostExecute: " + result );
                try
                {
                    // Dismiss throws if the dialog's window is no longer attached, for example
                    // after the activity has gone; the catch keeps onPostExecute from failing.
                    mSendLogProgressDialog.dismiss();
                }
                catch ( Exception e )
                {
                }
                // The toast reports the boolean from doInBackground: false covers both a server
                // refusal and any exception.
                if ( result )
                    Toast.makeText( getBaseContext(), getString( R.string.log_support_success ), Toast.LENGTH_LONG ).show();
                else
                    Toast.makeText( getBaseContext(), getString( R.string.log_support_failed ), Toast.LENGTH_LONG ).show();
                // Enabled again whatever the outcome.
                findViewById( R.id.btnSendLog ).setEnabled( true );
                super.onPostExecute( result );
            }
        }.execute();
    }

    /**
     * Returns the base64 text of a file, or an empty string if the file is absent or reading fails
     * before encoding.
     */
    private String getBase64FromFile( String path )
    {
        String read = "";
        String result = "";
        Logger.d( TAG, "getBase64FromFile", "path: " + path );
        File file = new File( path );
        if ( !file.exists() )
        {
            return "";
        }
        FileInputStream fstream = null;
        DataInputStream in = null;

        try
        {
            fstream = new FileInputStream( path );
            // Get the object of DataInputStream
            in = new DataInputStream( fstream );
            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
            String strLine;
            // Read File Line By Line
            while ( ( strLine = br.readLine() ) != null )
            {
                // Print the content on the console
                System.out.println( strLine );
                // Lines are joined with "\n", which adds a final newline and turns "\r\n" endings
                // into "\n". Example: a file with lines "a" and "b" becomes "a\nb\n", which is
                // encoded as "YQpiCg==".
                read = read + strLine + "\n";
            }
            Logger.d( TAG, "getBase64FromFile", "read: " + read );
            // getBytes uses the platform default charset; Base64.DEFAULT breaks the output into
            // lines of 76 characters and ends it with a newline.
            result = Base64.encodeToString( read.getBytes(), Base64.DEFAULT );
        }
        catch ( Exception e )
        {// Catch exception if any
            Logger.e( TAG, "sendLog", e );
        }
        finally
        {
            if ( fstream != null )
            {
                try
                {
                    fstream.close();
                }
                catch ( IOException e )
                {
                }
            }
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch ( IOException e )
                {
                }
            }
        }
        return result;
    }

    private String writeContentForMail()
    {
        // Labels and values are joined with no separator, so any line breaks must come from the
        // string resources.
        String contentForMail = getString( R.string.data_version_number ) + " " + getString( R.string.version_number );
        contentForMail += getString( R.string.myaccount_label );
        contentForMail += getString( R.string.myaccount_number_label ) + mVpnPreferences.getAccountNumber();
        contentForMail += getString( R.string.myaccount_email_label ) + mVpnPreferences.getEmail();
        contentForMail += getString( R.string.myaccount_firstname_label ) + mPreferences.getFirstName();
        contentForMail += getString( R.string.myaccount_lastname_label ) + mPreferences.getLastName();
        return contentForMail;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Logger.d( TAG, "onActivityResult", "Request code : " + requestCode + " Result code : " + resultCode );
        // Only request code 101 with RESULT_OK counts; other results leave the flag as it was, and
        // onResume then does nothing.
        if ( requestCode == 101 && resultCode == RESULT_OK )
        {
            mReInstallCertCompleteResult = true;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestFinished( Request request, Bundle resultData )
    {
        // Results for requests not started and tracked by this activity are ignored.
        if ( mRequestList.contains( request ) )
        {
            switch ( request.getRequestType() )
            {
                // Country results go to the base class; this branch does not remove them from
                // mRequestList.
                case BaseRequestFactory.REQUEST_TYPE_GET_COUNTRIES:
                    super.onRequestFinished( request, resultData );
                    break;
                default:
                    // Removed before the checks below, so each tracked request is handled at most
                    // once here.
                    mRequestList.remove( request );
                    boolean result = resultData.getBoolean( "type" );
                    // A refused result or a pending back-key dismissal ends any chain here: the UI
                    // is reset, and only a resend request gets an error dialog.
                    if ( !result || mDismiss )
                    {
                        mProgressDialog.dismiss();
                        findViewById( R.id.btnReinstallCertificate ).setEnabled( true );
                        findViewById( R.id.btnGoToSupport ).setEnabled( true );
                        switch ( request.getRequestType() )
                        {
                            case BaseRequestFactory.REQUEST_TYPE_RESEND_AN:
                                mDialogResendAN.setTitle( getString( R.string.title_error ) );
                                mDialogResendAN.setMessageDisplay( getString( R.string.sendmail_support_failed ) );
                                mDialogResendAN.show();
                                break;
                            default:
                                break;
                        }
                        // Cleared so that only one result is treated as dismissed per back-key
                        // press.
                        mDismiss = false;
                        break;
                    }
                    switch ( request.getRequestType() )
                    {
                        case BaseRequestFactory.REQUEST_TYPE_GET_AUTO_LOGIN_LINK:
                            mProgressDialog.dismiss();
                            findViewById( R.id.btnGoToSupport ).setEnabled( true );
                            String link = resultData.getString( "data_usage_get_auto_login_link" );
                            final String URL_MANUALS = "downloads.php#manuals";
                            final String URL_MYACCOUNT = "clientarea.php";
                            // The link is redirected from the account page to the manuals section,
                            // so a link ending in "clientarea.php" ends in "downloads.php#manuals"
                            // instead.
                            link = link.replace( URL_MYACCOUNT, URL_MANUALS );

                            Intent intent = new Intent( Intent.ACTION_VIEW ).setData( Uri.parse( link ) );
                            startActivity( intent );
                            break;

                        // A successful generate leads to the part request; each step is tracked so
                        // the failure and mDismiss checks apply to it too.
                        case BaseRequestFactory.REQUEST_TYPE_CERT_GENERATE:
                            Request certPartRequest = BaseRequestFactory.getCertPartRequest();
                            certPartRequest.put( "license", mVpnPreferences.getAccountNumber() );
                            mRequestManager.execute( certPartRequest, this );
                            mRequestList.add( certPartRequest );
                            break;
                        // A successful part leads to the SHA1 request, the last network step.
                        case BaseRequestFactory.REQUEST_TYPE_CERT_PART:
                            Request certSHA1Request = BaseRequestFactory.getCertSHA1Request();
                            certSHA1Request.put( "license", mVpnPreferences.getAccountNumber() );
                            mRequestManager.execute( certSHA1Request, this );
                            mRequestList.add( certSHA1Request );
                            break;
                        case BaseRequestFactory.REQUEST_TYPE_CERT_SHA1:
                            mProgressDialog.dismiss();
                            findViewById( R.id.btnReinstallCertificate ).setEnabled( true );
                            // The SHA1 is stored before installing; CertApi receives the same
                            // value.
                            String certSHA1 = resultData.getString( "data" );
                            mVpnPreferences.setCertSHA1( certSHA1 );
                            // Both flags are reset so onResume acts only on the outcome of this
                            // install.
                            mReInstallCertComplete = false;
                            mReInstallCertCompleteResult = false;
                            CertApi certApi = new CertApi( SupportActivity.this, mVpnPreferences );
                            certApi.setInstallListener( new CertApi.InstallListener()
                            {
                                @Override
                                public void installComplete( boolean isSuccess )
                                {
                                    // Only the success flag is set here; onResume also needs the
                                    // activity result before creating the profile.
                                    mReInstallCertComplete = isSuccess;
                                }
                            } );
                            certApi.execute( certSHA1 );
                            break;

                        case BaseRequestFactory.REQUEST_TYPE_RESEND_AN:
                            mProgressDialog.dismiss();
                            // On success the message names the email the account number was sent
                            // to.
                            mDialogResendAN.setTitle( getString( R.string.notify_success ) );
                            mDialogResendAN.setMessageDisplay(
                                    getString( R.string.sendmail_support_success ) + " " + mVpnPreferences.getEmail() );
                            mDialogResendAN.show();
                            break;
                        default:
                            break;
                    }
                    break;
            }

        }
    }

    @Override
    public void onRequestConnectionError( Request request, int statusCode )
    {
        // Same tracking rule as onRequestFinished: the request is dropped and the UI reset with no
        // dialog shown; statusCode is only logged.
        if ( mRequestList.contains( request ) )
        {
            mRequestList.remove( request );
            mProgressDialog.dismiss();
            findViewById( R.id.btnReinstallCertificate ).setEnabled( true );
            findViewById( R.id.btnGoToSupport ).setEnabled( true );
            Logger.d( TAG, "onRequestConnectionError", "statusCode: " + statusCode );
        }
    }

    @Override
    public void onRequestDataError( Request request )
    {
        // Data errors get the same reset as connection errors, again with no dialog.
        if ( mRequestList.contains( request ) )
        {
            mRequestList.remove( request );
            mProgressDialog.dismiss();
            findViewById( R.id.btnGoToSupport ).setEnabled( true );
            findViewById( R.id.btnReinstallCertificate ).setEnabled( true );
            Logger.d( TAG, "onRequestDataError" );
        }
    }

    private void goToSite()
    {
        // The support button stays disabled until the link arrives or an error callback enables
        // it.
        Request request = BaseRequestFactory.getGetAutoLoginLinkRequest();
        request.put( "license", mVpnPreferences.getAccountNumber() );
        mRequestManager.execute( request, this );
        mRequestList.add( request );
        mProgressDialog.show();
        findViewById( R.id.btnGoToSupport ).setEnabled( false );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean result = true;
        switch ( item.getItemId() )
        {
            // The exit item is reported as handled without any action taken here; every other item
            // goes to the base class.
            case R.id.menu_action_exit:
                break;
            default:
                result = super.onOptionsItemSelected( item );
                break;
        }
        return result;

    }

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            Logger.d( TAG, "onReceive" );

            String profileName = intent.getStringExtra( "profile_name" );

            // A broadcast without a state is logged and ignored.
            VpnState state = (VpnState) intent.getSerializableExtra( "connection_state" );
            if ( state == null )
            {
                Logger.e( TAG, "onReceive", "received null connectivity state" );
            }
            else
            {
                int error = intent.getIntExtra( "err", 0 );
                Logger.d( TAG, "onReceive", "profileName: " + profileName + " status: " + state.toString() + " error: " + error );
                // States are compared by their names, ignoring case. The chain starts only on
                // DISCONNECTING, outside IS_ICS, and only when a reinstall set the install-cert
                // preference while the VPN was connected.
                if ( !state.toString().equalsIgnoreCase( VpnState.CONNECTED.toString() )
                        && state.toString().equalsIgnoreCase( VpnState.DISCONNECTING.toString() ) && !OcsVpnApi.IS_ICS
                        && mPreferences.getInstallCert() )
                {
                    // Cleared before the request starts, so a repeated DISCONNECTING broadcast
                    // cannot start a second certificate chain.
                    mPreferences.setInstallCert( false );
                    Request request = BaseRequestFactory.getCertGenerateRequest();
                    request.put( "license", mVpnPreferences.getAccountNumber() );
                    mRequestManager.execute( request, SupportActivity.this );
                    mRequestList.add( request );
                }
            }
        }
    };

    private Handler mHandler = new Handler();
}
