/*
 * Combines a code input field and a send button into one compound view, inflated into itself from
 * a layout resource resolved by name. Every constructor chains to the three-argument one, so
 * initViews runs exactly once.
 */
package cn.elrero.gamesdk.login.y07.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.yyxx.support.ResUtils;

public class VerifyCodeEditText extends RelativeLayout {

    private EditText codeInput;
    private Button sendButton;


    public VerifyCodeEditText(Context context) {
        this(context, null);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerifyCodeEditText(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);

        initViews(context);
    }

    private void initViews(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated children directly to this RelativeLayout,
        // so the lookups below can find them.
        inflater.inflate(ResUtils.getResId(context, "qs_y07_verify_code_edit_text", "layout"), this);

        // If the layout lacks either id, findViewById returns null and the matching getter returns
        // null.
        codeInput = findViewById(ResUtils.getResId(context, "qs_y07_vc_input", "id"));
        sendButton = findViewById(ResUtils.getResId(context, "qs_y07_vc_btn", "id"));

    }

    public EditText getCodeInput() {
        return codeInput;
    }

    public Button getSendButton() {
        return sendButton;
    }
}
