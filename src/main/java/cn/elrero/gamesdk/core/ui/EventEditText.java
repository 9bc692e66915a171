/*
 * A compound input row. It inflates a layout resource into this horizontal LinearLayout and
 * returns its icon, text and icon children through getters, so screens can set images, text and
 * click handlers on them.
 */
package cn.elrero.gamesdk.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.yyxx.support.ResUtils;

/**
 * 输入框：左图标、输入框、右图标（两个图标默认隐藏）
 */
public class EventEditText extends LinearLayout {

    private ImageView leftImageView;
    private EditText editText;
    private ImageView rightImageView;

    public EventEditText(Context context) {
        this(context, null);
    }

    public EventEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Inflating with this as root attaches the layout's children directly. The three ids must
        // exist in that layout; otherwise the matching getter returns null.
        inflate(context, ResUtils.getResId(context, "qs_core_event_edit_text", "layout"), this);
        leftImageView = findViewById(ResUtils.getResId(context, "qs_core_eet_left", "id"));
        editText = findViewById(ResUtils.getResId(context, "qs_core_eet_input", "id"));
        rightImageView = findViewById(ResUtils.getResId(context, "qs_core_eet_right", "id"));
    }

    public ImageView getLeftImageView() {
        return leftImageView;
    }

    public EditText getEditText() {
        return editText;
    }

    public ImageView getRightImageView() {
        return rightImageView;
    }
}
