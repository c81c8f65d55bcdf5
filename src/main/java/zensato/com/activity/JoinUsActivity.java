/*
 * Shows a screen of six buttons, each handing off to another app through an implicit intent: an
 * app store rating page, an SMS composer, an email app chooser and three social pages. onCreate
 * registers this activity as the one click listener for every button, and onClick dispatches on
 * the clicked view's id. The SMS intent is started for a result, so onActivityResult can show a
 * success toast when the messaging app returns RESULT_OK. Other request codes only pass through to
 * the superclass.
 */
package zensato.com.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import zensato.com.R;

public class JoinUsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Page addresses opened with ACTION_VIEW by the matching button, in whichever app handles the
	 * scheme.
	 */
	private final static String FACEBOOK_LINK = "http://www.facebook.com/pages/ExampleVendor/100000000000000";
	private final static String TWITTER_LINK = "https://twitter.com/#!/examplevendor";
	private final static String GOOGLE_LINK = "https://plus.google.com/b/100000000000000000000/";

	/**
	 * Tags the SMS launch so onActivityResult can pick out its result.
	 */
	private final static int REQUEST_CODE_SMS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.join_us_activity);

		findViewById(R.id.btnGiveUs5Star).setOnClickListener(this);
		findViewById(R.id.btnSendSMS).setOnClickListener(this);
		findViewById(R.id.btnSendEmail).setOnClickListener(this);
		findViewById(R.id.btnFacebook).setOnClickListener(this);
		findViewById(R.id.btnTwitter).setOnClickListener(this);
		findViewById(R.id.btnGooglePlus).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.btnGiveUs5Star:			
			i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=zensato.com"));
			// Without an app store nothing opens.
			try {
				startActivity(i);
			} catch (ActivityNotFoundException e) {
			}
			break;
		// The SMS body comes from a string resource under the "sms_body" extra. If no app can take
		// the intent, the user gets a toast instead of a crash.
		case R.id.btnSendSMS:			
			String smsBody;
			i = new Intent(Intent.ACTION_VIEW, Uri.parse("telph:"));
			smsBody = getString(R.string.sms_body);
			i.putExtra("sms_body", smsBody);
			// setType clears the data URI set above, so the intent is matched by the MIME type
			// alone.
			i.setType("vnd.android-dir/mms-sms");
			try {
				startActivityForResult(i, REQUEST_CODE_SMS);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, getString(R.string.sms_app_nf),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.btnSendEmail:			
			// The same resource text fills both the body and the subject. createChooser makes the
			// user pick an email app each time.
			i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/html");
			final String emailContent = getString(R.string.email_content);
			i.putExtra(Intent.EXTRA_TEXT, emailContent);
			i.putExtra(Intent.EXTRA_SUBJECT, emailContent);
			startActivity(Intent.createChooser(i,
					getString(R.string.select_email_app)));
			break;
		case R.id.btnFacebook:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(FACEBOOK_LINK)));
			break;
		case R.id.btnTwitter:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(TWITTER_LINK)));
			break;
		case R.id.btnGooglePlus:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(GOOGLE_LINK)));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_CODE_SMS:
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.send_sms_success),
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
		// The superclass is called after the local handling, so it still sees every result, SMS
		// included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Join us item is consumed with no action; any other id goes to the base class.
		case MENU_JOIN_US:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
