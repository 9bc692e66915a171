/*
 * Shows a message dialog with one button; the button only dismisses the dialog, because no
 * listener is set.
 */
package cn.elrero.gamesdk.core.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static void showTipsDialog(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }
}
