// Stand-in for the outside support library's AndroidBug5497Workaround: in portrait, shrinks the
// content to the visible part of the window so the soft keyboard does not cover the focused input.
package cn.yyxx.support;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                child.getWindowVisibleDisplayFrame(visible);
                int height = visible.bottom - visible.top;
                int full = child.getRootView().getHeight();
                ViewGroup.LayoutParams params = child.getLayoutParams();
                int wanted = full - height > full / 4 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
                if (params.height != wanted) {
                    params.height = wanted;
                    child.requestLayout();
                }
            }
        });
    }
}
