/*
 * Shows the About screen and sends each of its three buttons to its own page: the OCS, PPS and TOS
 * activities, each started on top of this one.
 */
package zensato.com.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import zensato.com.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.about_activity);
		
		// Listeners are attached after setContentView because findViewById needs the inflated
		// layout.
		findViewById(R.id.btnAboutOCS).setOnClickListener(this);
		findViewById(R.id.btnPPS).setOnClickListener(this);
		findViewById(R.id.btnTOS).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Ids other than the three buttons fall out of the switch with no action.
		switch (v.getId())
		{
			case R.id.btnAboutOCS:
				startActivity(new Intent(AboutActivity.this, AboutOCSActivity.class));
				break;
	
			case R.id.btnPPS:
				startActivity(new Intent(AboutActivity.this, AboutPPSActivity.class));
				break;
	
			case R.id.btnTOS:
				startActivity(new Intent(AboutActivity.this, AboutTOSActivity.class));
				break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		// The About item is consumed here without action; every other item falls through to the
		// base class.
		case MENU_ABOUT:
			// do nothing
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
