/*
 * Shows a dialog without a title bar, whose heading and body text come from the TITLE and MESSAGE
 * intent extras. It closes when the second button is clicked.
 */
package zensato.com.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import zensato.com.R;

public class DialogActivity extends Activity implements View.OnClickListener {

    @SuppressWarnings("unused")
    private static final String TAG = DialogActivity.class.getSimpleName();

    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout);

        Intent intent = getIntent();
        // Each extra is applied only if present. Any exception while setting it is discarded, and
        // the layout's own text stays.
        if (intent.hasExtra(TITLE)) {
            try {
                String title = intent.getStringExtra(TITLE);
                TextView tvHeader = (TextView) findViewById(R.id.tvDialogTitle);
                tvHeader.setText(title);
            } catch (Exception e) {
            }
        }
        if (intent.hasExtra(MESSAGE)) {
            try {
                String message = intent.getStringExtra(MESSAGE);
                TextView tvContent = (TextView) findViewById(R.id.tvDialogContent);
                tvContent.setText(message);
            } catch (Exception e) {
            }
        }

        // Only the second button gets this listener and is made visible here.
        findViewById(R.id.btnSecondButton).setOnClickListener(this);
        findViewById(R.id.btnSecondButton).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // This case has no break: after SettingActivity is started, control runs into the next
            // case and this activity finishes too.
            case R.id.btnFirstButton:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
            case R.id.btnSecondButton:
                finish();
                break;
            default:
                break;
        }
    }

}
