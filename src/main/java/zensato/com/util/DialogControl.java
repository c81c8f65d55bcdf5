/*
 * Builds a modal dialog from R.layout.dialog_layout with no window title, then lets callers fill
 * in its title, message and up to two buttons, and hide parts of the header. The constructor
 * inflates the layout once into fView, and every setter looks up its child view there, so setters
 * work before or after show(). Because neither the back key nor an outside touch cancels it, the
 * caller has to dismiss it from its own code, such as a button listener.
 */
package zensato.com.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import zensato.com.R;

public class DialogControl extends Dialog {

	// ===========================================================================
	// Fields
	// ===========================================================================

	private final View fView;

	// ===========================================================================
	// Constructors
	// ===========================================================================

	public DialogControl(Context context) {
		super(context);

		// This must run before addContentView below, because Android rejects window feature
		// requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		fView = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);

		addContentView(fView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// ===========================================================================
	// Methods primary
	// ===========================================================================

	public void setTitle(String title) {
		// This overloads Dialog.setTitle for String arguments and writes into the layout's own
		// title view, since the window title bar is removed.
		TextView tv = (TextView) fView.findViewById(R.id.tvDialogTitle);
		tv.setText(title);
	}

	public void setFirstButton(String title, View.OnClickListener click) {
		Button btn = (Button) fView.findViewById(R.id.btnFirstButton);
		btn.setText(title);
		// The button is made visible only when configured, so a button that is never set keeps
		// whatever visibility the layout gives it.
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(click);
	}

	public void setSecondButton(String title, View.OnClickListener click) {
		Button btn = (Button) fView.findViewById(R.id.btnSecondButton);
		btn.setText(title);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(click);
	}

	public void setMessageDisplay(String mess) {
		TextView tv = (TextView) fView.findViewById(R.id.tvDialogContent);
		tv.setVisibility(View.VISIBLE);
		// A null or empty message leaves the previous text in place, but the view is still shown.
		// Otherwise one trailing period is cut, so "Saved." becomes "Saved" and "Wait.." becomes
		// "Wait.".
		if (mess != null && !mess.equals("")) {
			mess = mess.charAt(mess.length() - 1) == '.' ? mess.substring(0, mess.length() - 1) : mess;
			tv.setText(mess);
		}
	}

	public void hideTitleAndIcon() {
		fView.findViewById(R.id.title).setVisibility(View.GONE);
	}

	public void hideIcon() {
		fView.findViewById(R.id.dialogIcon).setVisibility(View.GONE);
	}

	public void setScrollHeight(int height) {
		// Searches the dialog's window rather than fView, which works because fView was added as
		// its content. The height is in pixels.
		ScrollView sw = (ScrollView) this.findViewById(R.id.tvDialogScrollView);
		sw.getLayoutParams().height = height;
	}
}
