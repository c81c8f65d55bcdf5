/*
 * Shows the Learn more page from the url_learn_more string resource in a transparent WebView, with
 * the title bar or action bar hidden. The resource is read again each time it is needed, rather
 * than held in a field. Back opens MainActivity and finishes this activity.
 */
package zensato.com.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zensato.com.R;
import zensato.com.vpn4.OcsVpnApi;

@SuppressLint("NewApi")
public class LearnMoreActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With OcsVpnApi.IS_ICS set, the action bar is hidden. Otherwise the title feature is
		// dropped, which must happen before setContentView.
		if (OcsVpnApi.IS_ICS) {
			ActionBar action = getActionBar();
			action.hide();
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.learn_more);

		WebView wv = (WebView) findViewById(R.id.wvContent);
		wv.setBackgroundColor(Color.TRANSPARENT);
		// Under OcsVpnApi.IS_ICS, the view also draws through a software layer.
		if (OcsVpnApi.IS_ICS)
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// Only for an http URL: each http page start also opens that URL in the browser, and each
		// finished load of another page reloads it.
		if (getString(R.string.url_learn_more).contains("http://")) {
			wv.setWebViewClient(new WebViewClient() {

				// This also fires for the first load at the end of onCreate, so opening the screen
				// with an http URL launches the browser at once.
				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					// open url in browser
					if (url.contains("http://")) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse(getString(R.string.url_learn_more)));
						startActivity(i);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// Any other page, such as a followed link, is replaced by reloading the
					// resource URL.
					if (!url.equals(getString(R.string.url_learn_more)))
						view.loadUrl(getString(R.string.url_learn_more));
				}

			});
		}
		wv.loadUrl(getString(R.string.url_learn_more));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Handle the Back button on your Android phone
		case KeyEvent.KEYCODE_BACK:
			// Returning true stops the default Back handling. Keys other than Back go to the
			// superclass.
			startActivity(new Intent(LearnMoreActivity.this, MainActivity.class));
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
