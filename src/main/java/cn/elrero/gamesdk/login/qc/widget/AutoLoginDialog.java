/*
 * Builds a centred, title-less dialog with a transparent background from the
 * qs_qc_auto_login_dialog layout. It exposes its number text and switch button so callers can fill
 * in text and attach a click handler. The dialog ignores outside taps and consumes non-repeated
 * back key events.
 */
package cn.elrero.gamesdk.login.qc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.yyxx.support.ResUtils;

/**
 * 游戏内快捷登录后的登录框
 */

public class AutoLoginDialog extends Dialog implements DialogInterface.OnKeyListener {

    private TextView numberText;
    private Button switchButton;



    public AutoLoginDialog(Context context) {
        super(context);

        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // requestWindowFeature must come before setContentView, which initViews calls next;
        // calling it after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 设置window属性
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = LayoutInflater.from(context).inflate(
                ResUtils.getResId(context, "qs_qc_auto_login_dialog", "layout"), null);
        setContentView(rootView);

        // Sizes the window to its content on both axes and centres it.
        WindowManager.LayoutParams params = getWindow().getAttributes();

        params.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度设置
        params.width = WindowManager.LayoutParams.WRAP_CONTENT; // 宽度设置
        params.gravity = Gravity.CENTER;

        numberText = rootView.findViewById(ResUtils.getResId(context, "qs_qc_tv_num", "id"));
        switchButton = rootView.findViewById(ResUtils.getResId(context, "qs_qc_btn_switch", "id"));
        setOnKeyListener(this);
    }


    public TextView getNumberText() {
        return numberText;
    }

    public Button getSwitchButton() {
        return switchButton;
    }


    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes back key events whose repeat count is 0, so back does not close the dialog;
        // returning false leaves other keys to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {//防止按返回键
            return true;
        } else {
            return false; //默认返回 false
        }
    }


}
