/*
 * Signs in with a mobile number and an SMS verification code. sendCode checks the number, asks
 * SdkRequest for a code, and on success starts a 59-second countdown in TimeDownUtils. Each tick
 * is posted to a main-looper Handler that relabels and disables the send button. login checks the
 * number and code, then calls the host's loginWithMobile. TimeDownUtils is used through static
 * members, so startCountdown re-points an already running countdown's callback instead of starting
 * a second one.
 */
package cn.elrero.gamesdk.login.wk.fragment;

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
import android.widget.TextView;

import cn.elrero.gamesdk.core.entity.ResultInfo;
import cn.elrero.gamesdk.core.internal.IRequestCallback;
import cn.elrero.gamesdk.core.network.SdkRequest;
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.login.qc.widget.VerifyCodeEditText;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.core.utils.TimeDownUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.wk.WKLoginActivity;
import cn.yyxx.support.AppUtils;
import cn.yyxx.support.ResUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MobileLoginFragment extends Fragment implements View.OnClickListener {

    private WKLoginActivity activity;
    private View rootView;

    /**
     * Phone field with a left icon and numeric keypad; read by both sendCode and login.
     */
    private EventEditText phoneInput;
    /**
     * Code field whose send button is wired to onClick with tag 1012 and relabelled by
     * updateCountdownButton.
     */
    private VerifyCodeEditText verifyCodeInput;

    private void initViews(View v) {
        ImageView back = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_iv_back", "id"));
        back.setTag(1000);
        back.setOnClickListener(this);
        TextView title = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_title", "id"));
        title.setText(AppUtils.getAppName(getActivity()));
        phoneInput = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_eet_phone", "id"));
        phoneInput.getLeftImageView().setBackgroundResource(ResUtils.getResId(getActivity(), "qs_wk_mobile_img", "drawable"));
        phoneInput.getLeftImageView().setVisibility(View.VISIBLE);
        phoneInput.getEditText().setHint("请输入手机号码");
        phoneInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        verifyCodeInput = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_vc_sms", "id"));
        verifyCodeInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        // Tags read by onClick: 1000 back, 1012 send code, 10010 login.
        verifyCodeInput.getSendButton().setTag(1012);
        verifyCodeInput.getSendButton().setOnClickListener(this);
        Button login = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_btn_login", "id"));
        login.setTag(10010);
        login.setOnClickListener(this);
    }


    private void sendCode() {
        String phone = phoneInput.getEditText().getText().toString();
        // Length must be exactly 11 before the pattern check; for example "12345678901" passes
        // both, while "22345678901" passes this check and fails isInvalidPhone.
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        if (isInvalidPhone(phone)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        // The literal "1" is passed as is; login passes the same value to loginWithMobile.
        SdkRequest.getInstance().getCaptchaCode(getActivity(), phone, "1", new IRequestCallback() {
            @Override
            public void onResponse(ResultInfo result) {
                // Code 0 starts the countdown, or reattaches it if one is already running.
                if (result.code == 0) {
                    startCountdown();
                } else {
                    // On failure, stop any running countdown and restore the button, since 0 takes
                    // the reset branch of updateCountdownButton.
                    if (TimeDownUtils.isRunning) {
                        TimeDownUtils.cancel();
                        updateCountdownButton(0);
                    }
                }
                // The server message is shown for any result, but only when it is non-empty and
                // the activity is still open.
                if (getActivity() != null && !getActivity().isFinishing() && !TextUtils.isEmpty(result.msg))
                    DialogUtils.showTipsDialog(getActivity(), result.msg);
            }
        });
    }

    /**
     * Checks run in order (phone length, phone pattern, non-empty code), and the first failure
     * shows a dialog and returns before any request; the code's length is not checked.
     */
    private void login() {
        String phone = phoneInput.getEditText().getText().toString();
        String code = verifyCodeInput.getEditText().getText().toString();
        if (TextUtils.isEmpty(phone) || phone.length() != 11) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        if (isInvalidPhone(phone)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入正确的手机号");
            return;
        }
        if (TextUtils.isEmpty(code)) {
            DialogUtils.showTipsDialog(getActivity(), "请输入验证码");
            return;
        }
        activity.loginRequester.loginWithMobile(getActivity(), phone, code, "1", new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Unlike account and guest login, only code 0 closes the activity. Any other code
                // keeps the screen open and shows the message in a dialog.
                if (code == 0) {
                    activity.showLoginTips(msg);
                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().finish();
                } else if (getActivity() != null) {
                    DialogUtils.showTipsDialog(getActivity(), msg);
                }
            }
        });
    }

    /**
     * Bound to the main looper, so whichever thread calls onTime, the button is updated on the UI
     * thread; message 101 carries the remaining seconds as an Integer in obj.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 101:
                    updateCountdownButton((Integer) msg.obj);
                    break;
            }
        }
    };

    private void startCountdown() {
        if (!TimeDownUtils.isRunning) {
            // Counts down from 59; each tick boxes its value into a what=101 message for the
            // handler.
            TimeDownUtils.start(59, new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int countdown) {
                    Message m = Message.obtain();
                    m.what = 101;
                    m.obj = countdown;
                    handler.sendMessage(m);
                }
            });
        } else {
            // While a countdown is running, only its callback is replaced, so the button follows
            // the current count rather than restarting at 59.
            TimeDownUtils.resetCallback(new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int countdown) {
                    Message m = Message.obtain();
                    m.what = 101;
                    m.obj = countdown;
                    handler.sendMessage(m);
                }
            });
        }
    }

    /**
     * At 0 or below the default label is restored and the button enabled; otherwise it shows the
     * seconds, for example 42 becomes "42s", and stays disabled.
     */
    private void updateCountdownButton(int countdown) {
        if (countdown <= 0) {
            verifyCodeInput.getSendButton().setText("获取验证码");
            verifyCodeInput.getSendButton().setEnabled(true);
        } else {
            verifyCodeInput.getSendButton().setText(countdown + "s");
            verifyCodeInput.getSendButton().setEnabled(false);
        }
    }

    // Valid numbers are 11 digits starting with 1
    private boolean isInvalidPhone(String phone) {
        // Worked example: "13800000000" matches, so the method returns false; "23800000000" fails
        // the leading 1 and returns true.
        Pattern p = Pattern.compile("^[1]\\d{10}$");
        Matcher m = p.matcher(phone);
        return !m.matches();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof WKLoginActivity)
            activity = (WKLoginActivity) getActivity();
        // Inflate and wire the views only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(), "qs_wk_login_mobile", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Each view wired here carries an Integer tag from initViews.
        int tag = (Integer) view.getTag();
        switch (tag) {
            case 1000:
                getActivity().onBackPressed();
                break;
            case 1012:
                sendCode();
                break;
            case 10010:
                login();
                break;
        }
    }
}
