/*
 * Registration screen that collects an account and a password, sends them through the host
 * activity's login requester, and closes the activity once registration reports success.
 * onCreateView inflates the layout once, and initViews wires the controls with view tags that
 * onClick maps to going back, showing the user agreement dialog or registering. A toggle on the
 * password field switches between masked and plain text and keeps the cursor at the end.
 */
package cn.elrero.gamesdk.login.wk.fragment;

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
import android.widget.TextView;

import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.ui.dialog.PrivacyDialog;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.wk.WKLoginActivity;
import cn.yyxx.support.ResUtils;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    // 登录管理界面
    private WKLoginActivity loginActivity;

    /**
     * Drawables for the password toggle, resolved by name in initViews.
     */
    private int showPwdImgId;
    private int hidePwdImgId;
    // 账号注册
    private EventEditText accountInput;
    //密码输入框
    private EventEditText passwordInput;
    // 是否显示密码
    private boolean passwordVisible;
    // 协议用户协议
    private PrivacyDialog privacyDialog = null;

    // main view
    private View rootView;

    /**
     * 初始化View
     */
    private void initViews(View mainView) {
        // 匹配图片资源
        showPwdImgId = ResUtils.getResId(getActivity(), "qs_wk_show_img", "drawable");
        hidePwdImgId = ResUtils.getResId(getActivity(), "qs_wk_hide_img", "drawable");
        // 返回按钮
        ImageView ivBack = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_iv_back", "id"));
        // Tag 1000 makes onClick forward to the activity's back handling.
        ivBack.setTag(1000);
        ivBack.setOnClickListener(this);

        // 账号注册-用户名   注册
        accountInput = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_eet_account", "id"));
        accountInput.getEditText().setHint("请输入账号");

        // 编码框-密码注册
        passwordInput = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_eet_pwd", "id"));
        // 编辑框-显示/隐藏密码
        passwordInput.getRightImageView().setBackgroundResource(showPwdImgId);
        passwordInput.getRightImageView().setVisibility(View.VISIBLE);
        // passwordVisible mirrors the current input type; each tap flips the flag, the icon and
        // the masking together.
        passwordInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordVisible) {
                    passwordVisible = false;
                    passwordInput.getRightImageView().setBackgroundResource(showPwdImgId);
                    passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    passwordVisible = true;
                    passwordInput.getRightImageView().setBackgroundResource(hidePwdImgId);
                    // The text class with the visible-password variation shows the text unmasked.
                    passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Moves the cursor back to the end of the text after the input type changes.
                passwordInput.getEditText().setSelection(passwordInput.getEditText().length());
            }
        });
        passwordInput.getEditText().setHint("请输入密码6-22位");
        // Starts masked, matching passwordVisible being false and the show icon set above.
        passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // 协议用户协议
        TextView tvProtocol = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_protocol", "id"));
        // Tag 1008 opens the agreement dialog.
        tvProtocol.setTag(1008);
        tvProtocol.setOnClickListener(this);
        // 按钮-注册
        Button btnRegister = mainView.findViewById(ResUtils.getResId(getActivity(),
                "qs_wk_btn_register", "id"));
        // Tag 1011 makes onClick call doRegister.
        btnRegister.setTag(1011);
        btnRegister.setOnClickListener(this);
    }

    /**
     * 注册
     */
    private void doRegister() {
        // No checks are made here; the raw text of both fields is passed on as typed.
        String account = accountInput.getEditText().getText().toString();
        String pwd = passwordInput.getEditText().getText().toString();

        loginActivity.loginRequester.register(getActivity(), account, pwd, new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Acts only on code 0 with a non-empty msg; any other result leaves the screen
                // open and shows nothing.
                if (code == 0 && !TextUtils.isEmpty(msg)) {
                    loginActivity.showLoginTips(msg);
                    // 注册成功后关闭登录界面
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof WKLoginActivity) {
            loginActivity = (WKLoginActivity) getActivity();
        }
        // The cached rootView means initViews runs only once, so the typed text and the toggle
        // state survive view re-creation.
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(),
                    "qs_wk_login_register", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int type = (int) v.getTag();
        switch (type) {
            case 1000:
                getActivity().onBackPressed();
                break;
            case 1008: // 用户协议
                // 先关闭已打开的
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                    privacyDialog = null;
                }
                // Builds a new dialog on every tap, using the agreement URL from the activity's
                // static loginConfig.
                privacyDialog = new PrivacyDialog(getActivity(),WKLoginActivity.loginConfig.agreementUrl);
                privacyDialog.show();
                break;
            case 1011: // 注册
                doRegister();
                break;
        }
    }
}
