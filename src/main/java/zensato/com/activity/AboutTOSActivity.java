/*
 * Shows the url_howto_tos page in a transparent WebView with software rendering when
 * OcsVpnApi.IS_ICS is true. The action bar is hidden on that path; otherwise a window with no
 * title is requested. The back key is replaced by starting a new AboutActivity and closing this
 * screen.
 */
package zensato.com.activity;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public class AboutTOSActivity extends Activity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if(OcsVpnApi.IS_ICS)
        {
            ActionBar action = getActionBar();
            action.hide();
        }
        else
        {
            // The no-title feature is requested before setContentView, as the framework requires.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.about_tos_activity);

        WebView wv = (WebView) findViewById(R.id.wvContent);
        wv.setBackgroundColor(Color.TRANSPARENT);
        if(OcsVpnApi.IS_ICS)
        {
            wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        wv.loadUrl(getString(R.string.url_howto_tos));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A new AboutActivity is started instead of returning to an earlier one, and
                // finish() removes this screen; true marks the key as handled.
                startActivity(new Intent(this, AboutActivity.class));
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
