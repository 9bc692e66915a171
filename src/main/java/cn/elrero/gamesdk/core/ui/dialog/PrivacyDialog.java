/*
 * Only forwards to WebPageDialog; the page shown is the url the caller passes.
 */
package cn.elrero.gamesdk.core.ui.dialog;

import android.content.Context;

/**
 * 用户服务协议页面
 */
public class PrivacyDialog extends WebPageDialog {

    public PrivacyDialog(Context context, String url) {
        super(context, url);
    }
}
