package zensato.com.activity;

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

/**
 * Shows the uninstall instructions page from a single address resource in a WebView. The back key
 * returns to SupportActivity.
 */
public class HowToUninstallActivity extends Activity {
	
	
	/*
	 * Function Name	:	onCreate
	 * Description		:	Method automatically called when activity is created
	 * Input Parameter	:	Bundle savedInstance
	 * Return Type		:	Nil
	 */
	
	@Override	public void onCreate(Bundle savedInstanceState) 	{

		super.onCreate(savedInstanceState);
		
		if (OcsVpnApi.IS_ICS) 
		{						
			ActionBar action = getActionBar();
			action.hide();
		}
		else
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.how_to_uninstall);
		
		WebView wv = (WebView) findViewById(R.id.wvContent);
		// The layout background shows behind the page.
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		if (OcsVpnApi.IS_ICS) 
		{			
			wv.setLayerType (View.LAYER_TYPE_SOFTWARE, 	null);
		}

		String mUri = this.getString(R.string.url_howto_uninstall);
		
		if(mUri.contains("http://")){
			wv.setWebViewClient(new WebViewClient()
			{
				public void onPageStarted(WebView view, String url, Bitmap favicon)
				{
					if(url.contains("http://"))
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(i);
					}
					super.onPageStarted(view, url, favicon);
				}

				public void onPageFinished(WebView view, String url)
				{
					// Only another page is replaced by the configured one, so the load settles.
					if(!url.equals(HowToUninstallActivity.this.getString(R.string.url_howto_uninstall)))
						view.loadUrl(HowToUninstallActivity.this.getString(R.string.url_howto_uninstall));
					super.onPageFinished(view, url);
				}
			});
		}
		wv.loadUrl(this.getString(R.string.url_howto_uninstall));
	}
	
	/*
	 * Function Name	:	onKeyDown
	 * Description		:	Method automatically invoked when the user clicks on the hardware key
	 * Input Parameter	:	(1) int keyCode - Hardware key code of the key pressed
	 * 						(2) KeyEvent event - Event of the action
	 * Return Type		:	boolean true or false
	 */
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)  { 		
		 
		 // Returning true consumes back after SupportActivity is opened, so the default back
		 // handling does not also run.
		 switch(keyCode){
			 case KeyEvent.KEYCODE_BACK:
				 startActivity(new Intent(this,SupportActivity.class));
				    finish();
		             return true;
						 
		 }
		
		 return super.onKeyDown(keyCode, event);
	 }
}
