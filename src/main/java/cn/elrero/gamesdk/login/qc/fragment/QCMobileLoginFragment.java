/*
 * Lets a user log in with a phone number and an SMS code. onCreateView inflates the layout once
 * and caches it in rootView. initViews tags the back, send-code and login views so the single
 * onClick can route by tag. Sending a code and logging in both check the number first by length
 * and then by pattern. A successful code request starts a shared countdown whose ticks reach
 * countdownHandler as message 101 and update the send button on the main thread. A successful
 * login finishes the host activity, and failures show the message in a tips dialog.
 */
package cn.elrero.gamesdk.login.qc.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import cn.elrero.gamesdk.login.qc.QCLoginActivity;
import cn.elrero.gamesdk.login.qc.widget.VerifyCodeEditText;
import cn.yyxx.support.ResUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号验证码登录
 */

public class QCMobileLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onCreateView only when it is a QCLoginActivity; onClick and login use
     * it to go back and to reach its loginRequester.
     */
    private QCLoginActivity loginActivity;
    private View rootView;
    private ImageView backButton;
    private EventEditText phoneEditText;
    private VerifyCodeEditText verifyCodeEditText;
    private Button loginButton;


    /**
     * Receives countdown ticks posted from startCountdown's callbacks; it is bound to the main
     * looper, so updateCountdown always touches the button on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler countdownHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 101:
                    // Message 101 carries the remaining count boxed as an Integer in obj; other
                    // what values are ignored.
                    int value = (int) msg.obj;
                    updateCountdown(value);
                    break;
                default:
                    break;
            }
        }
    };


    private void initViews(View view) {
        int eyeId = ResUtils.getResId(getActivity(), "qs_qc_show_img", "drawable");
        int noEyesId = ResUtils.getResId(getActivity(), "qs_qc_hide_img", "drawable");
        backButton = view.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_return", "id"));
        // These numeric tags are the keys onClick switches on: 1000 for back, 1012 for sending a
        // code and 10010 for login. Changing one needs the matching case changed too.
        backButton.setTag(1000);
        backButton.setOnClickListener(this);
        phoneEditText = view.findViewById(ResUtils.getResId(getActivity(), "qs_qc_eet_phone", "id"));
        phoneEditText.getEditText().setHint("请输入您的手机号码");

        verifyCodeEditText = view.findViewById(ResUtils.getResId(getActivity(), "qs_qc_vc_sms", "id"));
        verifyCodeEditText.getSendButton().setTag(1012);
        verifyCodeEditText.getSendButton().setOnClickListener(this);

        loginButton = view.findViewById(ResUtils.getResId(getActivity(), "qs_qc_btn_login", "id"));
        loginButton.setTag(10010);
        loginButton.setOnClickListener(this);
    }

    /**
     * Validates the typed number, then asks the server for a code, passing "1" as the third
     * argument. On success the countdown starts; on failure a running countdown is stopped and the
     * button is reset.
     */
    private void requestCaptcha() {
        final String phone = phoneEditText.getEditText().getText().toString();
        // Any other length, including an empty field, is rejected here before the pattern test.
        if (phone.length() != 11) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }

        //正则手机号
        if (isPhoneInvalid(phone)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }

        SdkRequest.getInstance().getCaptchaCode(getActivity(), phone, "1", new IRequestCallback() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(ResultInfo resultInfo) {
                // Only code 0 starts the countdown; startCountdown reuses a countdown that is
                // already running instead of starting another.
                if (resultInfo.code == 0) {
                    startCountdown();
                } else {
                    // A countdown left running from an earlier request is cancelled, and
                    // updateCountdown(0) restores the button label and enables it again.
                    if (TimeDownUtils.isRunning) {
                        TimeDownUtils.cancel();
                        updateCountdown(0);
                    }
                }
                // The server message is shown on both success and failure. It is skipped when it
                // is empty or the screen is gone or finishing.
                if (getActivity() != null && !getActivity().isFinishing() && !TextUtils.isEmpty(resultInfo.msg)) {
                    DialogUtils.showTipsDialog(getActivity(), resultInfo.msg);
                }
            }
        });
    }

    /**
     * Checks the number the same way requestCaptcha does and requires a non-empty code, then hands
     * both to the host's loginRequester. Each failed check shows a tip and returns before any
     * request.
     */
    private void login() {
        String phone = phoneEditText.getEditText().getText().toString();
        final String verifyCode = verifyCodeEditText.getEditText().getText().toString();

        if (phone.length() != 11) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }

        //正则手机号
        if (isPhoneInvalid(phone)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            DialogUtils.showTipsDialog(getActivity(), "验证码不能为空");
            return;
        }


        // Requires the host to be a QCLoginActivity, since loginActivity is only set in that case.
        loginActivity.loginRequester.loginWithMobile(getActivity(), phone, verifyCode, "1", new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // On code 0 the host activity is finished, closing the login screen; otherwise msg
                // is shown if the fragment is still attached.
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

    /**
     * Maps a remaining count to the send button. Zero or less restores the label and enables it;
     * 42 shows "42s" and keeps it disabled, so no second code can be requested mid-countdown.
     */
    @SuppressLint("SetTextI18n")
    private void updateCountdown(int time) {
        if (time <= 0) {
            verifyCodeEditText.getSendButton().setText("获取验证码");
            verifyCodeEditText.getSendButton().setEnabled(true);
        } else {
            verifyCodeEditText.getSendButton().setText(time + "s");
            verifyCodeEditText.getSendButton().setEnabled(false);
        }
    }

    /**
     * TimeDownUtils.isRunning is static state, so it is not tied to this fragment. If no countdown
     * runs, one is started with 59. If one already runs, resetCallback is given a new callback
     * posting to this fragment's handler instead of starting a second countdown.
     */
    private void startCountdown() {
        if (!TimeDownUtils.isRunning) {
            TimeDownUtils.start(59, new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int value) {
                    // Ticks are posted as message 101 rather than applied directly, so the button
                    // update runs on the main looper.
                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = value;
                    countdownHandler.sendMessage(message);
                }
            });
        } else {
            TimeDownUtils.resetCallback(new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int value) {
                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = value;
                    countdownHandler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Returns true unless the whole string is a 1 followed by exactly ten digits. For example,
     * "12345678901" passes, while "22345678901" and "1234567890a" are invalid.
     */
    private boolean isPhoneInvalid(String phone) {
        String regex = "^[1]\\d{10}$"; //验证手机号
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(phone);
        return !m.matches();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof QCLoginActivity) {
            loginActivity = (QCLoginActivity) getActivity();
        }
        // The view is inflated and wired only once. When the fragment's view is recreated, the
        // cached rootView is returned again with its current input.
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(), "qs_qc_login_mobile", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }


    /**
     * initViews must have run first, since phoneEditText is set there.
     */
    public void clearPhoneInput() {
        phoneEditText.getEditText().setText("");
    }


    @Override
    public void onClick(View v) {
        // Each view registered here carries an Integer tag set in initViews, and that tag picks
        // the action.
        if (v == null) {
            return;
        }
        int type = (int) v.getTag();
        switch (type) {
            case 1000: //返回
                loginActivity.onBackPressed();
                break;
            case 10010: //登录
                login();
                break;
            case 1012: //获取验证码
                requestCaptcha();
                break;
            default:
                break;
        }
    }
}
