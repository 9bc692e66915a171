/*
 * Collects a mobile number, an SMS code and a password, then submits the number and code through
 * activity.loginRequester.loginWithMobile. requestCaptcha and doRegister both require the number
 * to be exactly 11 characters, starting with 1 and followed by ten digits, before any network
 * call. A successful code request starts TimeDownUtils with 59. Its ticks are posted to
 * countdownHandler, which updates the send button on the main thread. On login, code 0 finishes
 * the host activity; otherwise the message is shown.
 */
package cn.elrero.gamesdk.login.y07.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.elrero.gamesdk.core.entity.ResultInfo;
import cn.elrero.gamesdk.core.internal.IRequestCallback;
import cn.elrero.gamesdk.core.network.SdkRequest;
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.core.utils.TimeDownUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.y07.Y07LoginActivity;
import cn.elrero.gamesdk.login.y07.widget.VerifyCodeEditText;
import cn.yyxx.support.ResUtils;

import java.util.regex.Pattern;

public class MobileRegisterFragment extends Fragment implements View.OnClickListener {
    /**
     * Set only when the host is a Y07LoginActivity; the back button and doRegister dereference it.
     */
    private Y07LoginActivity activity;
    /**
     * Cached so later onCreateView calls reuse the same views and listeners without re-running
     * initViews.
     */
    private View rootView;
    private ImageView backButton;
    private EventEditText phoneInput;
    private VerifyCodeEditText codeInput;
    private EventEditText passwordInput;
    private Button registerButton;

    /**
     * Starts hidden; the eye icon shows showPasswordResId in that state and hidePasswordResId once
     * the text is visible.
     */
    private boolean passwordVisible = false;        // 密码是否可见
    private int showPasswordResId;                    // 密码隐藏时的图标资源
    private int hidePasswordResId;                    // 密码可见时的图标资源

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof Y07LoginActivity) {
            activity = (Y07LoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(this.getActivity(), "qs_y07_login_mobile", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        showPasswordResId = ResUtils.getResId(this.getActivity(), "qs_y07_show_img", "drawable");
        hidePasswordResId = ResUtils.getResId(this.getActivity(), "qs_y07_hide_img", "drawable");

        backButton = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_iv_return", "id"));
        backButton.setTag(1000);
        backButton.setOnClickListener(this);

        phoneInput = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_eet_phone", "id"));
        phoneInput.getEditText().setHint("请输入您的手机号码");

        codeInput = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_vc_sms", "id"));
        // The send button inside the code widget shares this fragment's onClick, keyed by its tag.
        codeInput.getSendButton().setTag(1012);
        codeInput.getSendButton().setOnClickListener(this);

        passwordInput = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_eet_pwd", "id"));
        passwordInput.getEditText().setHint("请输入密码");
        // The password variation masks input; the eye toggle below swaps it with the visible
        // variation.
        passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.getRightImageView().setBackgroundResource(showPasswordResId);
        passwordInput.getRightImageView().setVisibility(View.VISIBLE);
        passwordInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the flag, the icon and the input type together, so the icon
                // always reflects whether the text is masked.
                if (!passwordVisible) {
                    passwordVisible = true;
                    passwordInput.getRightImageView().setBackgroundResource(hidePasswordResId);
                    passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordVisible = false;
                    passwordInput.getRightImageView().setBackgroundResource(showPasswordResId);
                    passwordInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        registerButton = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_btn_register", "id"));
        registerButton.setTag(1011);
        registerButton.setOnClickListener(this);
    }

    /**
     * 请求验证码
     */
    private void requestCaptcha() {
        String mobile = phoneInput.getEditText().getText().toString();
        // The length check rejects first with the same message, so isPhoneInvalid only runs on
        // 11-character input.
        if (mobile.length() != 11) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        // 验证手机号
        if (isPhoneInvalid(mobile)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        // The mobile number and the literal "1" are passed to the SDK request; the callback
        // decides between starting and stopping the countdown.
        SdkRequest.getInstance().getCaptchaCode(getActivity(), mobile, "1", new IRequestCallback() {
            @Override
            public void onResponse(ResultInfo response) {
                if (response.code == 0) {
                    startCountdown();
                } else {
                    //如果发送请求失败需要终止计时
                    if (TimeDownUtils.isRunning) {
                        TimeDownUtils.cancel();
                        updateCountdown(0);
                    }
                }
                // The message is shown on both success and failure, but only when the server sent
                // one and the activity is still alive.
                if (getActivity() != null && !getActivity().isFinishing() && !TextUtils.isEmpty(response.msg))
                    DialogUtils.showTipsDialog(getActivity(), response.msg);
            }
        });
    }

    /**
     * 发送手机注册
     */
    private void doRegister() {
        // 手机号码
        String mobile = phoneInput.getEditText().getText().toString();
        // 验证码
        String captcha = codeInput.getCodeInput().getText().toString();
        // 密码
        String password = passwordInput.getEditText().getText().toString();
        // Validation order is number, then code, then password, and only the first failure is
        // reported.
        if (mobile.length() != 11) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        // 验证手机号
        if (isPhoneInvalid(mobile)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        // 验证码不能为空
        if (TextUtils.isEmpty(captcha)) {
            DialogUtils.showTipsDialog(getActivity(), "验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            DialogUtils.showTipsDialog(getActivity(), "密码不能为空");
            return;
        }
        // The password is checked for emptiness above, but only the mobile number, the captcha and
        // "1" go into this call.
        activity.loginRequester.loginWithMobile(this.getActivity(), mobile, captcha, "1", new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                if (code == 0) {
                    // The result may come after detach, so the activity is re-read and checked
                    // before finishing it.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                } else if (getActivity() != null) {
                    DialogUtils.showTipsDialog(getActivity(), msg);
                }
            }
        });
    }


    /**
     * Zero or below resets the button; a positive count disables it and shows the count with "s",
     * e.g. 42 gives "42s".
     */
    private void updateCountdown(int time) {
        if (time <= 0) {
            codeInput.getSendButton().setText("获取验证码");
            codeInput.getSendButton().setEnabled(true);
        } else {
            codeInput.getSendButton().setText(time + "s");
            codeInput.getSendButton().setEnabled(false);
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountdown() {
        // When a countdown is already running, the existing timer is given a new callback that
        // posts to this fragment's handler, instead of starting a second timer.
        if (!TimeDownUtils.isRunning) {
            TimeDownUtils.start(59, new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int time) {
                    // onTime only forwards the value; view updates happen in countdownHandler,
                    // which runs on the main looper.
                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = time;
                    countdownHandler.sendMessage(message);
                }
            });
        } else {
            TimeDownUtils.resetCallback(new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int time) {
                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = time;
                    countdownHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Bound to the main looper, so updateCountdown touches the button on the UI thread whatever
     * thread TimeDownUtils ticks on.
     */
    private final Handler countdownHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The what value must match the one set in startCountdown; obj carries the boxed tick
            // count.
            if (msg.what == 101) {
                updateCountdown((int) msg.obj);
            }
        }
    };


    /**
     * 手机号不合法时返回true
     */
    private boolean isPhoneInvalid(String phone) {
        // Example: "13800000000" matches, so the method returns false; "23800000000" fails the
        // leading 1, so it returns true.
        String phone_regex = "^[1]\\d{10}$";
        return !Pattern.compile(phone_regex).matcher(phone).matches();
    }

    /**
     * 清除内容
     */
    public void clearInputs() {
        phoneInput.getEditText().setText("");
        passwordInput.getEditText().setText("");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each view registered with this listener was given an Integer tag in initViews; the cast
        // unboxes it for the switch.
        int tag = (int) v.getTag();
        switch (tag) {
            case 1000: // 返回
                activity.onBackPressed();
                break;

            case 1011: // 手机注册
                doRegister();
                break;

            case 1012: // 请求验证码
                requestCaptcha();
                break;
        }
    }


}
