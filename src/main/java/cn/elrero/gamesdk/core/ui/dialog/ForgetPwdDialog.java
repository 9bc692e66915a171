/*
 * Adds nothing to WebPageDialog; it shows whatever url is passed in.
 */
package cn.elrero.gamesdk.core.ui.dialog;

import android.content.Context;

/**
 * 找回密码页面
 */
public class ForgetPwdDialog extends WebPageDialog {

    public ForgetPwdDialog(Context context, String url) {
        super(context, url);
    }
}
