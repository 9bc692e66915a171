/*
 * Builds a centred, untitled dialog with a transparent window background from a layout resource
 * looked up by name. It exposes the number text and the switch button so callers can fill in text
 * and attach click handlers. All setup happens in the constructor, and the getters return the
 * views found there.
 */
package cn.elrero.gamesdk.login.y07.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.yyxx.support.ResUtils;

public class AutoLoginDialog extends Dialog implements DialogInterface.OnKeyListener {

	private TextView numberText;
	private Button switchButton;

	public AutoLoginDialog(Context context) {
		super(context);

		// Taps outside the dialog do not dismiss it.
		setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// This must come before setContentView in initViews, because Android rejects window
		// feature requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflating with a null root drops the layout params of the root element, so the window
		// attributes below set the size instead.
		View contentView = inflater.inflate(ResUtils.getResId(context, "qs_y07_auto_login_dialog", "layout"), null);
		setContentView(contentView);

		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		attributes.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		attributes.gravity = Gravity.CENTER;

		numberText = contentView.findViewById(ResUtils.getResId(context, "qs_y07_tv_num", "id"));
		switchButton = contentView.findViewById(ResUtils.getResId(context, "qs_y07_btn_switch", "id"));
		
		// Back key events go to onKey below, and other keys keep their default handling.
		setOnKeyListener(this);

	}

	public TextView getNumberText() {
		return numberText;
	}

	public Button getSwitchButton() {
		return switchButton;
	}

	// Swallows the first back key press so the dialog cannot be dismissed with it
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
	}
}
