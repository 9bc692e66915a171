/*
 * Hosts a stack of tagged fragments in one container and switches between them by hiding the
 * visible one and showing or adding the target, recording each visit in backStack. The base
 * onCreate initialises SessionUtils with this activity, so subclasses can read sessions right
 * after calling super. Touch dispatch hides the soft keyboard when a press lands outside the
 * focused EditText. Immersive full-screen flags are applied again on every resume.
 */
package cn.elrero.gamesdk.login;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.yyxx.support.ResUtils;

import java.util.LinkedList;

public class BaseLoginActivity extends FragmentActivity {
    /**
     * Tags in visit order; the last entry is the fragment currently on screen.
     */
    protected LinkedList<String> backStack = new LinkedList<>();
    protected String currentTag = "";
    /**
     * Stays 0 until a subclass sets it, and it must be set before the first switchFragment call
     * that adds a fragment.
     */
    protected int containerId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SessionUtils.getInstance().init(this);
    }

    /**
     * Hook for subclasses that map a tag to a fragment instance; the base version does nothing.
     */
    public void switchFragment(String tagType) {
    }

    public void switchFragment(Fragment content, String tag) {
        if (backStack == null) return;
        // A tag already on the stack pops one level: with [A, B] on screen, switching to A removes
        // B and leaves [A]. The same tag as the last entry, or a stack of one, is left unchanged.
        if (backStack.contains(tag)) {
            if (backStack.size() > 1) {
                if (!backStack.getLast().equals(tag)) {
                    backStack.removeLast();
                }
            }
        } else {
            backStack.add(tag);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(
                ResUtils.getResId(this, "qs_core_fragment_push_anim", "anim"),
                ResUtils.getResId(this, "qs_core_fragment_popup_anim", "anim"));
        Fragment current = fm.findFragmentByTag(currentTag);
        // Hidden fragments stay added, so onPause and onResume are called by hand to mark
        // visibility changes.
        if (current != null && !tag.equals(currentTag)) {
            current.onPause();
            fragmentTransaction.hide(current);
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        // A fragment is added only the first time its tag is used; after that the instance already
        // in the manager is shown and content is ignored.
        if (fragment == null) {
            fragmentTransaction.add(containerId, content, tag);
        } else {
            fragment.onResume();
            fragmentTransaction.show(fragment);
        }
        currentTag = tag;

        // Allows the commit after state has been saved without throwing, at the cost of losing the
        // transaction if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // isTouchOutside returns false for a null or non-EditText focus, so v is never null
            // when its window token is read.
            if (isTouchOutside(v, ev)) {
                InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    protected boolean isTouchOutside(View view, MotionEvent ev) {
        if (view instanceof EditText) {
            int[] location = new int[2];
            location[0] = 0;
            location[1] = 0;
            view.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + view.getWidth();
            int bottom = top + view.getHeight();
            // Bounds are strict, so a touch on the edge counts as outside. Example: an EditText at
            // (100,200) sized 300x80 keeps the keyboard for 100<x<400 and 200<y<280.
            if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
                return false;
            }
            return true;
        }
        return false;
    }

    protected void applyImmersiveMode() {
        int uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        int targetUiVisibility = uiVisibility;
        // Runs only when the sticky-immersive bit is not already set; each flag is added only on
        // the SDK level listed beside it.
        if ((uiVisibility | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != uiVisibility) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                targetUiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                targetUiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                targetUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(targetUiVisibility);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveMode();
    }
}
