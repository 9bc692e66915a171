/*
 * A RelativeLayout that inflates the qs_qc_verify_code_edit_text layout into itself and exposes
 * its input field and send button. All three constructors end in the one that calls initViews, so
 * the children are found whether the view is built in code or from XML.
 */
package cn.elrero.gamesdk.login.qc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.yyxx.support.ResUtils;

/**
 * 验证码输入框
 */

public class VerifyCodeEditText extends RelativeLayout {

    private EditText editText;
    private Button sendButton;


    public VerifyCodeEditText(Context context) {
        this(context, null);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout as its children, which is why
        // findViewById on this view finds them next.
        LayoutInflater.from(context).inflate(ResUtils.getResId(context, "qs_qc_verify_code_edit_text", "layout"), this);
        editText = findViewById(ResUtils.getResId(context, "qs_qc_vc_input", "id"));
        sendButton = findViewById(ResUtils.getResId(context, "qs_qc_vc_btn", "id"));
    }


    public EditText getEditText() {
        return editText;
    }

    public Button getSendButton() {
        return sendButton;
    }
}
