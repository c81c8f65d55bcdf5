package zensato.com.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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
 * Shows the setup instructions page in a WebView. IS_ICS decides which of two address resources is
 * used.
 */
public class HowToSetupActivity extends Activity {
	
	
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
		
		setContentView(R.layout.how_to_setup);
		
		WebView wv = (WebView) findViewById(R.id.wvContent);

		// The layout background shows behind the page.
		wv.setBackgroundColor(Color.TRANSPARENT);
		
		if (OcsVpnApi.IS_ICS) 
		{			
			wv.setLayerType (View.LAYER_TYPE_SOFTWARE, 	null);
		}
		
		String mUri;
		if (OcsVpnApi.IS_ICS) 
		{
			mUri = this.getString(R.string.url_howto_install_four);
		}
		else
		{
			mUri = this.getString(R.string.url_howto_install);
		}

		if(mUri.contains("http://")){
			wv.setWebViewClient( new WebViewClient()	{
				
				/*
				 * Function Name	:	shouldOverrideUrlLoading
				 * Description		:	Opens http and https links in an external viewer instead of the WebView
				 * Input Parameter	:	WebView view, String url
				 * Return Type		:	boolean true or false
				 */
				
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					// This stays false unless an external viewer was started. Links that are not
					// http or https, or that no app can open, therefore load inside the WebView.
					boolean serviceCheck = false;
					
					if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) 
					{
						try
						{
							view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));							
							serviceCheck = true;
						}
						catch(NullPointerException e)
						{}
						catch(ActivityNotFoundException e)
						{}
					}
					
					return serviceCheck;
				}
			});
		}
		
		// This must load the same resource that was chosen for mUri above. A loadUrl call does not
		// go through shouldOverrideUrlLoading, so this first page always opens in the WebView.
		if (OcsVpnApi.IS_ICS) 
		{			
			wv.loadUrl(this.getString(R.string.url_howto_install_four));
		}
		else
		{
			wv.loadUrl(this.getString(R.string.url_howto_install));
		}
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
		 
		 switch(keyCode){
			 case KeyEvent.KEYCODE_BACK:
				 startActivity(new Intent(this,SupportActivity.class));
				    finish();
		             return true;
						 
		 }
		
		 return super.onKeyDown(keyCode, event);
	 }
}
