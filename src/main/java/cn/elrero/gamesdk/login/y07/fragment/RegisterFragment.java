/*
 * Shows the account and password registration form and sends it through the host
 * Y07LoginActivity's loginRequester.register. A successful result finishes the activity, and a
 * failure shows the returned message. The back icon goes through the activity's onBackPressed, and
 * both buttons reach onClick by integer view tags.
 */
package cn.elrero.gamesdk.login.y07.fragment;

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
import cn.elrero.gamesdk.login.y07.Y07LoginActivity;
import cn.yyxx.support.ResUtils;

public class RegisterFragment extends Fragment implements View.OnClickListener {
    private Y07LoginActivity loginActivity;
    private View rootView;

    private ImageView backIcon;//返回
    private EventEditText accountEdit;
    private EventEditText pwdEdit;
    private Button registerButton;
    private int showPwdRes;//可见密码
    private int hidePwdRes;//隐藏密码
    private boolean pwdVisible = false;

    /**
     * Runs once per fragment because onCreateView keeps rootView. Only the back icon (1000) and
     * the register button (1011) get tags and this listener, matching the cases in onClick.
     */
    private void initViews(View rootView) {
        showPwdRes = ResUtils.getResId(getActivity(),"qs_y07_show_img","drawable");
        hidePwdRes = ResUtils.getResId(getActivity(),"qs_y07_hide_img","drawable");

        backIcon = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_iv_return","id"));
        backIcon.setTag(1000);
        backIcon.setOnClickListener(this);

        accountEdit = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_eet_account","id"));
        accountEdit.getEditText().setHint("请输入账号");

        pwdEdit = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_eet_pwd","id"));
        pwdEdit.getEditText().setHint("请输入密码");
        pwdEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEdit.getRightImageView().setBackgroundResource(showPwdRes);
        pwdEdit.getRightImageView().setVisibility(View.VISIBLE);
        // Swaps between the masked and visible password input types. The icon is showPwdRes while
        // the text is masked and hidePwdRes while it is visible, and pwdVisible tracks which state
        // applies.
        pwdEdit.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pwdVisible) {
                    pwdVisible = true;
                    pwdEdit.getRightImageView().setBackgroundResource(hidePwdRes);
                    pwdEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdVisible = false;
                    pwdEdit.getRightImageView().setBackgroundResource(showPwdRes);
                    pwdEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        registerButton = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_btn_register","id"));
        registerButton.setTag(1011);
        registerButton.setOnClickListener(this);
    }

    /**
     * An empty account or password is rejected locally and no request is sent. On code 0 the host
     * activity is finished; otherwise content is shown in a tips dialog. getActivity is checked in
     * both branches because the fragment may be detached when the callback arrives.
     */
    private void doRegister() {
        String username = accountEdit.getEditText().getText().toString();
        String pwd = pwdEdit.getEditText().getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
            DialogUtils.showTipsDialog(getActivity(), "账号或密码不能为空");
            return;
        }
        loginActivity.loginRequester.register(getActivity(), username, pwd, new LoginCallback() {
            @Override
            public void onResult(int code, String content) {
                if (code == 0) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                    return;
                }
                if (getActivity() != null)
                    DialogUtils.showTipsDialog(getActivity(), content);
            }
        });
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() instanceof Y07LoginActivity) {
            loginActivity = (Y07LoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(),"qs_y07_login_register","layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        // Casting the tag to int requires every view using this listener to carry an integer tag;
        // untagged clicks are not expected here.
        int tag = (int) v.getTag();
        switch (tag) {
            case 1000:
                loginActivity.onBackPressed();
                break;
            case 1011:
                doRegister();
                break;
        }
    }
}
