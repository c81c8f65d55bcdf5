/*
 * Downloads a certificate file, saved as OCS_Certificate.p12, and then opens the system
 * credential-install screen; the work runs as an AsyncTask. onPreExecute shows a modal progress
 * dialog. doInBackground builds a form-encoded POST from the stored account number and a hex MD5
 * of the stored e-mail, saves the response through FileDownload, copies the first execute argument
 * to the clipboard and launches the installer. onPostExecute reports to the InstallListener,
 * treating a null result as success and a message string as failure, and Back in the dialog turns
 * the report into a failure.
 */
package zensato.com.cert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import zensato.com.R;
import zensato.com.util.Logger;
import zensato.com.util.VpnPreferences;

public class CertApi extends AsyncTask<String, Void, String> {
	private static final String TAG = CertApi.class.getSimpleName();

	private VpnPreferences mVpnPreferences;

	/**
	 * The installer's own outcome comes back to the activity's onActivityResult under this code,
	 * not through this task.
	 */
	public static final int REQUEST_INSTALL_CERT = 101;

	protected ProgressDialog mProgressDialog;
	/**
	 * Set by the Back key handler; it does not stop doInBackground, it only changes what
	 * onPostExecute reports.
	 */
	private boolean mCancel;

	private InstallListener mInstallListener;

	private Activity mActivity;

	public interface InstallListener {
		public void installComplete(boolean isInstall);
	}

	public CertApi(Activity activity, VpnPreferences vpnPreferences) {
		this.mActivity = activity;
		this.mVpnPreferences = vpnPreferences;
	}

	@SuppressWarnings("deprecation")
	protected void onPreExecute() {
		// Dialog setup failures are swallowed so the task still runs; onPostExecute guards dismiss
		// for the same reason.
		try {
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(mActivity.getString(R.string.loading));
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// The dialog is not cancelable, so Back is caught here, and returning true
					// consumes the key.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mCancel = true;
						mProgressDialog.dismiss();
						return true;
					}

					return false;
				}
			});
			mProgressDialog.show();
		} catch (Exception e) {
		}

		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {
		Logger.d(TAG, "doInBackground");
		String result = null;
		// The endpoint base comes from the ocs.server system property, with a built-in default
		// host when it is unset.
		String certUrl = System.getProperty("ocs.server", "https://certs.example") + "/api/0/downloadNRemoveCert";
		String data = "";
		try {
			// Each key and value is encoded separately and joined with = and &, so a license of 12
			// 3 becomes license=12+3. UTF-8 is always available, so the catch is not expected to
			// run.
			data += URLEncoder.encode("api_key", "UTF-8") + "=" + URLEncoder.encode("YOUR_API_KEY", "UTF-8");
			data += "&" + URLEncoder.encode("license", "UTF-8") + "="
					+ URLEncoder.encode(mVpnPreferences.getAccountNumber(), "UTF-8");
			// Without a saved e-mail there is no hash: the auth goes empty and the server refuses it.
			String auth = getHashFromString(mVpnPreferences.getEmail());
			data += "&" + URLEncoder.encode("auth", "UTF-8") + "="
					+ (auth != null ? URLEncoder.encode(auth, "UTF-8") : "");
		} catch (UnsupportedEncodingException e) {
			Logger.e(CertApi.class.getSimpleName(), "doInBackground", e);
		}
		Logger.d(TAG, "doInBackground", "certUrl: " + certUrl);
		Logger.d(TAG, "doInBackground", "data length: " + data.length());
		// Any earlier copy with the same name at the external storage root is replaced.
		FileDownload fileDownload = new FileDownload(certUrl, "OCS_Certificate.p12");
		if (fileDownload.sDownload(data)) {
			Logger.d(TAG, "doInBackground", "download: success");
			try {
				// The clipboard write is posted to the UI thread, and execute must have been given
				// at least one argument for params[0].
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ClipboardManager ClipMan = (ClipboardManager) mActivity
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipMan.setText(params[0]);
					}
				});

				Intent credIntent = new Intent("android.credentials.INSTALL");
				Logger.d(TAG, "doInBackground", "android.credentials.INSTALL");
				// The system action is launched with no extras, and its result is tied to
				// REQUEST_INSTALL_CERT.
				mActivity.startActivityForResult(credIntent, REQUEST_INSTALL_CERT);
			} catch (Resources.NotFoundException e) {
				Logger.e(TAG, "doInBackground", e);
			}
		} else {
			Logger.d(TAG, "doInBackground", "download: failed");
			// This is the only non-null result; null signals success.
			result = mActivity.getString(R.string.download_failed);
		}

		return result;
	}

	protected void onPostExecute(String result) {
		Logger.d(TAG, "onPostExecute", "result: " + (result != null ? result : "null"));
		// After Back the dialog is already dismissed, so only the failure report is made.
		if (mCancel)
			mInstallListener.installComplete(false);
		else {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
			}
			if (result != null) {
				mInstallListener.installComplete(false);
				// The toast is skipped only for a result equal to the download_success string.
				if (!result.equals(mActivity.getString(R.string.download_success))) {
					Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
				}
			} else {
				// Here true means the file was downloaded and the installer opened, not that the
				// user finished installing.
				mInstallListener.installComplete(true);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Returns the lowercase hex MD5 of text, or null for null or empty input or any digest error.
	 * ISO-8859-1 gives one byte per character, so text.length() covers the whole byte array.
	 */
	public final String getHashFromString(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		try {
			MessageDigest m = MessageDigest.getInstance("MD5");
			m.update(text.getBytes("iso-8859-1"), 0, text.length());
			byte[] digest = m.digest();
			return convertToHex(digest);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. For example, byte -81 (0xAF)
	 * gives (0xFFFFFFAF >>> 4) & 0x0F = 10, which is a, then 0xAF & 0x0F = 15, which is f. A
	 * 16-byte digest yields 32 characters.
	 */
	private static String convertToHex(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			int halfbyte = (data[i] >>> 4) & 0x0F;
			int two_halfs = 0;
			// The loop body runs exactly twice, because two_halfs is compared against 1 while it
			// is 0 and then 1.
			do {
				if ((0 <= halfbyte) && (halfbyte <= 9))
					buf.append((char) ('0' + halfbyte));
				else
					buf.append((char) ('a' + (halfbyte - 10)));
				halfbyte = data[i] & 0x0F;
			} while (two_halfs++ < 1);

		}
		return buf.toString();
	}

	/**
	 * This must be set before execute, since onPostExecute calls the listener without a null
	 * check.
	 */
	public void setInstallListener(InstallListener installListener) {
		this.mInstallListener = installListener;
	}
}
