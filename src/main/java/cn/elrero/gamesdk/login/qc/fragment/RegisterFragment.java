/*
 * Shows the registration screen: an account field, a password field with a show/hide toggle, a
 * back button and a register button. onCreateView inflates the layout once, and initViews wires
 * the views. Clicks go to onClick, which switches on each view's Integer tag. register checks both
 * fields and sends them through the host QCLoginActivity's loginRequester; it finishes the
 * activity on success or shows the returned message otherwise.
 */
package cn.elrero.gamesdk.login.qc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.qc.QCLoginActivity;
import cn.yyxx.support.ResUtils;

/**
 * 注册视图
 */
public class RegisterFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached so that initViews runs once per fragment instance. The activity reference is still
     * refreshed on every onCreateView.
     */
    private View rootView;
    /**
     * Set only when the host is a QCLoginActivity. The back and register paths use it.
     */
    private QCLoginActivity activity;

    private ImageView returnButton;
    private EventEditText accountInput;
    private EventEditText pwdInput;
    private Button registerButton;

    private int showPwdIconRes;
    private int hidePwdIconRes;

    /**
     * Whether the password is shown as plain text. It starts false, matching the password input
     * type set in initViews.
     */
    private boolean pwdVisible = false;

    private void initViews(View rootView) {
        showPwdIconRes = ResUtils.getResId(getActivity(), "qs_qc_show_img", "drawable");
        hidePwdIconRes = ResUtils.getResId(getActivity(), "qs_qc_hide_img", "drawable");

        returnButton = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_return", "id"));
        returnButton.setTag(1000);
        returnButton.setOnClickListener(this);

        accountInput = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_eet_account", "id"));
        accountInput.getEditText().setHint("请输入账号");

        pwdInput = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_eet_pwd", "id"));
        pwdInput.getEditText().setHint("请输入密码");
        pwdInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdInput.getRightImageView().setImageResource(showPwdIconRes);
        pwdInput.getRightImageView().setVisibility(View.VISIBLE);
        pwdInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the password and visible-password input types. The icon shows
                // hidePwdIconRes while the text is visible.
                if(!pwdVisible) {
                    pwdVisible = true;
                    pwdInput.getRightImageView().setImageResource(hidePwdIconRes);
                    pwdInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdVisible = false;
                    pwdInput.getRightImageView().setImageResource(showPwdIconRes);
                    pwdInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        registerButton = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_btn_register", "id"));
        registerButton.setTag(1011);
        registerButton.setOnClickListener(this);
    }

    private void register() {
        String account = accountInput.getEditText().getText().toString();
        String pwd = pwdInput.getEditText().getText().toString();
        // An empty account or password stops here with a tip. No other validation is done before
        // the request.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            DialogUtils.showTipsDialog(getActivity(), "账号或密码不能为空");
            return;
        }

        activity.loginRequester.register(getActivity(), account, pwd, new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Code 0 closes the hosting activity if it is still attached and not finishing.
                // Other codes show msg, which is skipped when the fragment is detached.
                if (code == 0) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                } else if (getActivity() != null) {
                    DialogUtils.showTipsDialog(getActivity(), msg);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof QCLoginActivity) {
            activity = (QCLoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(), "qs_qc_login_register",
                    "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Only the back and register views are wired to this listener, and both carry Integer tags
        // from initViews, so the unboxing cast holds.
        int type = (int) view.getTag();
        switch (type) {
            case 1000:
                // 回退
                activity.onBackPressed();
                break;
            case 1011:
                // 注册
                register();
                break;
            default:
                break;
        }
    }

}
