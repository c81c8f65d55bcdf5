/*
 * Shows the url_privacy_policy page in a transparent WebView. The action bar is hidden when
 * OcsVpnApi.IS_ICS is true; otherwise a window with no title is requested. Back starts a fresh
 * AboutActivity and finishes this screen.
 */
package zensato.com.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import zensato.com.R;
import zensato.com.vpn4.OcsVpnApi;

public class AboutPPSActivity extends Activity
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		if(OcsVpnApi.IS_ICS)
		{
			ActionBar action = getActionBar();
			action.hide();
		}
		else
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.about_pps_activity);

		WebView wv = (WebView) findViewById(R.id.wvContent);
		wv.setBackgroundColor(Color.TRANSPARENT);
		if(OcsVpnApi.IS_ICS)
		{
			wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		// No WebViewClient is set here, so links on the page get the WebView's default handling.
		wv.loadUrl(getString(R.string.url_privacy_policy));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			// Returning true after finish() keeps the framework from also acting on the back key.
			startActivity(new Intent(this, AboutActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
