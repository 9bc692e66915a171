// Stand-in for the outside support library's ResUtils: finds a resource of the app by its name.
package cn.yyxx.support;

import android.content.Context;

public class ResUtils {

    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
