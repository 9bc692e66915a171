// Stand-in for the outside support library's AppUtils: the app's label.
package cn.yyxx.support;

import android.content.Context;

public class AppUtils {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
