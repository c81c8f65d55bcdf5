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
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import zensato.com.R;
import zensato.com.vpn4.OcsVpnApi;

@SuppressLint("NewApi")
public class AboutOCSActivity extends Activity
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
			// requestWindowFeature has to be called before setContentView, so this branch runs
			// first.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.about_ocs_activity);

		WebView wv = (WebView) findViewById(R.id.wvContent);
		wv.setBackgroundColor(Color.TRANSPARENT);
		if(OcsVpnApi.IS_ICS)
		{
			wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		if (getString(R.string.url_about_ocs).contains("http://")) 
		{
			wv.setWebViewClient(new WebViewClient() 
			{
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					if ( url.contains("http://") ) 
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_about_ocs)));
						startActivity(i);
					}
					
				}
				
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// After any other page finishes, the configured URL is loaded again; its own
					// finished load ends there.
					if (!url.equals(getString(R.string.url_about_ocs)))
						view.loadUrl(getString(R.string.url_about_ocs));
				}
			});
		}

		wv.loadUrl(getString(R.string.url_about_ocs));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			// Back starts AboutActivity and finishes this one rather than popping the stack;
			// returning true stops the default back handling.
			startActivity(new Intent(this, AboutActivity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
