/*
 * Adds no behavior to WebPageDialog; the caller's url decides the page shown.
 */
package cn.elrero.gamesdk.core.ui.dialog;

import android.content.Context;

/**
 * 客服页面
 */
public class ServiceDialog extends WebPageDialog {

    public ServiceDialog(Context context, String url) {
        super(context, url);
    }
}
