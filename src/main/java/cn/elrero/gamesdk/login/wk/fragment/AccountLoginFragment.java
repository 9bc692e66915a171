/*
 * Shows an account-and-password sign-in screen inside a WKLoginActivity host, sending the
 * credentials through the host's loginRequester and reporting the outcome with the host's
 * showLoginTips. onCreateView binds the host and inflates the layout once. initViews gives each
 * clickable view an Integer tag, and onClick switches on that tag to go back, open registration,
 * show the forget-password dialog or call doLogin. The password field switches between masked and
 * plain text through the pwdVisible flag, which changes its icon and input type together.
 */
package cn.elrero.gamesdk.login.wk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.ui.dialog.ForgetPwdDialog;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.wk.WKLoginActivity;
import cn.yyxx.support.ResUtils;

public class AccountLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView only when the attached Activity is a WKLoginActivity; doLogin and the
     * register route both use it.
     */
    private WKLoginActivity activity;
    /**
     * Cached inflated view: later onCreateView calls return it, so listeners are wired once and
     * typed text is kept.
     */
    private View rootView;

    private EventEditText accountInput;
    private EventEditText passwordInput;
    /**
     * Holds at most one forget-password dialog; each new tap dismisses the previous one before
     * creating another.
     */
    private ForgetPwdDialog forgetPwdDialog = null;
    /**
     * Drawable ids are resolved by name in initViews; showPwdIconRes is shown while the text is
     * masked, hidePwdIconRes while it is visible.
     */
    private int showPwdIconRes;
    private int hidePwdIconRes;
    /**
     * Starts false, matching the masked input type set in initViews.
     */
    private boolean pwdVisible;

    /**
     * Every view and drawable is found by resource name through ResUtils.getResId, not through
     * generated R constants.
     */
    private void initViews(View v) {
        showPwdIconRes = ResUtils.getResId(getActivity(), "qs_wk_show_img", "drawable");
        hidePwdIconRes = ResUtils.getResId(getActivity(), "qs_wk_hide_img", "drawable");
        ImageView back = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_iv_back", "id"));
        // These tags are the keys onClick switches on: 1000 back, 1006 register, 1007 forget
        // password, 10010 login.
        back.setTag(1000);
        back.setOnClickListener(this);
        accountInput = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_eet_account", "id"));
        accountInput.getEditText().setHint("请输入账号");
        passwordInput = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_eet_pwd", "id"));
        passwordInput.getRightImageView().setBackgroundResource(showPwdIconRes);
        passwordInput.getRightImageView().setVisibility(View.VISIBLE);
        passwordInput.getEditText().setHint("请输入密码6-22位");
        // The field starts masked; the toggle below switches between this type and
        // TYPE_TEXT_VARIATION_VISIBLE_PASSWORD.
        passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the flag, the icon and the input type together, so the three stay
                // in step.
                if (pwdVisible) {
                    pwdVisible = false;
                    passwordInput.getRightImageView().setBackgroundResource(showPwdIconRes);
                    passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    pwdVisible = true;
                    passwordInput.getRightImageView().setBackgroundResource(hidePwdIconRes);
                    passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Puts the cursor after the last character once the input type has changed, so
                // typing continues at the end.
                passwordInput.getEditText().setSelection(passwordInput.getEditText().length());
            }
        });
        TextView register = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_register", "id"));
        register.setTag(1006);
        register.setOnClickListener(this);
        TextView forget = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_forget", "id"));
        forget.setTag(1007);
        forget.setOnClickListener(this);
        Button login = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_btn_login", "id"));
        login.setTag(10010);
        login.setOnClickListener(this);
    }

    /**
     * The raw field text is passed on with no local checks; an empty account or password goes to
     * loginWithAccount as it is.
     */
    private void doLogin() {
        String account = accountInput.getEditText().getText().toString();
        String password = passwordInput.getEditText().getText().toString();
        // Whatever code comes back, the message is shown and the host activity is closed.
        // No result keeps this screen open.
        activity.loginRequester.loginWithAccount(getActivity(), account, password, new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                activity.showLoginTips(msg);
                // The check skips finish() once the player has left the screen or it is closing.
                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().finish();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // With any other host type, activity stays unset.
        if (getActivity() instanceof WKLoginActivity)
            activity = (WKLoginActivity) getActivity();
        // Inflate and wire the views only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(), "qs_wk_login_account", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Each view wired to this listener in initViews carries an Integer tag.
        int tag = (Integer) view.getTag();
        switch (tag) {
            case 1000:
                getActivity().onBackPressed();
                break;
            case 1006:
                // Asks the host to show the fragment registered under this name.
                activity.switchFragment("WKRegisterFragment");
                break;
            case 10010:
                doLogin();
                break;
            case 1007:
                // Dismiss and drop any open dialog first, so repeated taps don't stack dialogs.
                if (forgetPwdDialog != null) {
                    forgetPwdDialog.dismiss();
                    forgetPwdDialog = null;
                }
                // The URL is read from the static loginConfig on WKLoginActivity.
                forgetPwdDialog = new ForgetPwdDialog(getActivity(), WKLoginActivity.loginConfig.forgetPwdUrl);
                forgetPwdDialog.show();
                break;
        }
    }
}
