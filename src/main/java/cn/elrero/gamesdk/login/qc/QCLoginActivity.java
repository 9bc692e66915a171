/*
 * Shows the login screen and decides whether to log in automatically. start stores the config and
 * the result callback in static fields, then launches the activity in a new task. onCreate builds
 * a LoginRequester around that callback and reads the last locally saved session. If a session
 * exists, a countdown dialog appears: TimeDownUtils ticks are posted to a main-thread handler, and
 * the tick reporting 0 triggers an auto login with the saved token unless the user pressed the
 * dialog's switch button. Otherwise, or after cancelling or a failed auto login, the choose-type
 * fragment is shown. Fragments are reached by string tags, each created once and reused, and the
 * back button walks backStack.
 */
package cn.elrero.gamesdk.login.qc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.elrero.gamesdk.base.utils.Logger;
import cn.elrero.gamesdk.core.entity.ComponentLoginConfig;
import cn.elrero.gamesdk.core.entity.Session;
import cn.elrero.gamesdk.core.internal.IImplCallback;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.core.utils.TimeDownUtils;
import cn.elrero.gamesdk.login.BaseLoginActivity;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.LoginRequester;
import cn.elrero.gamesdk.login.qc.fragment.AccountLoginFragment;
import cn.elrero.gamesdk.login.qc.fragment.ChooseTypeFragment;
import cn.elrero.gamesdk.login.qc.fragment.QCMobileLoginFragment;
import cn.elrero.gamesdk.login.qc.fragment.RegisterFragment;
import cn.elrero.gamesdk.login.qc.widget.AutoLoginDialog;
import cn.yyxx.support.AndroidBug5497Workaround;
import cn.yyxx.support.ResUtils;

public class QCLoginActivity extends BaseLoginActivity {
    /**
     * Written by start before launch and read in initView, so starting this activity another way
     * leaves it null.
     */
    public static ComponentLoginConfig loginConfig;
    private static IImplCallback callback;
    private FrameLayout contentContainer;
    private ChooseTypeFragment chooseTypeFragment;
    private AccountLoginFragment accountLoginFragment;
    private QCMobileLoginFragment mobileLoginFragment;
    private RegisterFragment registerFragment;
    //session
    private Session lastSession;
    public LoginRequester loginRequester = null;
    //倒计时弹框
    private AutoLoginDialog countdownDialog = null;
    /**
     * Set when the user leaves the countdown, so a 102 message already queued does not log in.
     */
    private boolean autoLoginCancelled = false;


    public static void start(Activity activity, ComponentLoginConfig config, IImplCallback callBack) {
        callback = callBack;
        loginConfig = config;
        activity.startActivity(new Intent(activity, QCLoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void initView() {
        // Landscape pans the window for the keyboard; portrait uses the resize workaround instead.
        if (loginConfig.isLand) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setContentView(ResUtils.getResId(this, "qs_qc_login", "layout"));
        //  防止输入框被键盘遮挡
        if (!loginConfig.isLand) {
            AndroidBug5497Workaround.assistActivity(this);
        }
        contentContainer = findViewById(ResUtils.getResId(this, "qs_qc_login_container", "id"));
        // Loaded here because checkAutoLogin, which runs next in onCreate, branches on it.
        lastSession = SessionUtils.getInstance().getLocalLastSession();
    }

    /**
     * 检查本地是否存在Session
     */
    private void checkAutoLogin() {
        // Dismissing any earlier dialog keeps repeated calls from stacking two countdowns.
        if (countdownDialog != null) {
            countdownDialog.dismiss();
            countdownDialog = null;
        }
        /**
         * 判断本地session
         * 1）有session显示倒计时弹窗
         * 2）没有session直接跳转登录页面
         */
        if (lastSession != null) {
            countdownDialog = new AutoLoginDialog(this);
            startCountdown();
            countdownDialog.getSwitchButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countdownDialog.dismiss();
                    autoLoginCancelled = true;
                    // Stops further ticks; autoLoginCancelled covers a message already posted.
                    TimeDownUtils.cancel();
                    switchFragment("QCChooseLoginTypeFragment");
                }
            });
            countdownDialog.show();
        } else {
            switchFragment("QCChooseLoginTypeFragment");
        }
    }

    //使用Handler来管理倒计时
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 101: {
                    //倒计时
                    int time = (int) msg.obj;
                    countdownDialog.getNumberText().setText("(" + time + "s)");
                    if (time == 0) {
                        // Routed through a separate message, so the cancel flag and isFinishing
                        // are checked just before logging in.
                        handler.sendEmptyMessage(102);
                    }
                }
                break;
                case 102: {
                    Logger.d("发起自动登录");
                    // This return exits handleMessage, not just the switch.
                    if (autoLoginCancelled) return;
                    if (lastSession != null && !isFinishing()) {
                        autoLogin();
                    }
                }
                break;
            }
        }
    };

    /**
     * 启动倒计时
     */
    private void startCountdown() {
        // isRunning is static, so a timer left from an earlier instance is reused by swapping in a
        // callback aimed at this handler, instead of starting a second one.
        if (!TimeDownUtils.isRunning) {
            // 2 is the starting count handed to the timer, and the dialog shows it as "(2s)".
            TimeDownUtils.start(2, new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int time) {
                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = time;
                    handler.sendMessage(message);
                }
            });
        } else {
            TimeDownUtils.resetCallback(new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int time) {
                    Message message = Message.obtain();
                    message.what = 101;
                    message.obj = time;
                    handler.sendMessage(message);
                }
            });

        }
    }

    /**
     * 超时自动登录
     */
    private void autoLogin() {
        // When the login begins from the countdown, the timer is stopped and the dialog closed
        // first, so no further ticks touch it.
        if (countdownDialog != null) {
            TimeDownUtils.cancel();
            countdownDialog.dismiss();
            countdownDialog = null;
        }
        loginRequester.loginAuto(this, lastSession.loginToken, lastSession.loginType, new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // msg is the user name on success, so an empty name is handled as a failure.
                if (code == 0 && !TextUtils.isEmpty(msg)) {
                    //登录成功
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    //登录失败
                    DialogUtils.showTipsDialog(QCLoginActivity.this, msg);
                    // After a failed auto login the user is returned to manual login choices.
                    switchFragment("QCChooseLoginTypeFragment");
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before checkAutoLogin, since the countdown can end in autoLogin, which uses it.
        loginRequester = new LoginRequester(callback);
        // Set before initView and checkAutoLogin, because either path may add the first fragment
        // to this container.
        containerId = ResUtils.getResId(this, "qs_qc_login_container", "id");
        initView();
        checkAutoLogin();

    }

    @Override
    public void switchFragment(String tagType) {
        Fragment fragment = null;
        switch (tagType) {
            case "QCChooseLoginTypeFragment": {
                // Each fragment is built lazily and kept, so returning to a tag reuses the same
                // instance and its state.
                if (null == chooseTypeFragment) {
                    chooseTypeFragment = new ChooseTypeFragment();
                }
                fragment = chooseTypeFragment;
            }
            break;
            case "QCMobileLoginFragment": {
                if (null == mobileLoginFragment) {
                    mobileLoginFragment = new QCMobileLoginFragment();
                }
                fragment = mobileLoginFragment;
            }
            break;
            case "QCAccountLoginFragment": {
                if (null == accountLoginFragment) {
                    accountLoginFragment = new AccountLoginFragment();
                }
                fragment = accountLoginFragment;
            }
            break;
            case "QCRegisterFragment": {
                if (null == registerFragment) {
                    registerFragment = new RegisterFragment();
                }
                fragment = registerFragment;
            }
            break;
        }
        // Unknown tags are ignored.
        if (null != fragment) {
            switchFragment(fragment, tagType);
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (contentContainer != null) {
            contentContainer.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is shared, so it is stopped here to end ticks aimed at this activity's
        // handler.
        TimeDownUtils.cancel();
    }

    @Override
    public void onBackPressed() {
        // Example: with [QCChooseLoginTypeFragment, QCAccountLoginFragment], back collapses the
        // account list, pops it, and shows the choose fragment. With one entry, the default back
        // handling runs.
        if (!backStack.isEmpty() && backStack.size() > 1) {
            String end = backStack.getLast();
            switch (end) {
                case "QCMobileLoginFragment":
                    // Safe to dereference: a tag is only on the stack after switchFragment has
                    // created its fragment.
                    mobileLoginFragment.clearPhoneInput();
                    break;
                case "QCAccountLoginFragment":
                    accountLoginFragment.collapseAccountList();
                    break;
            }

            backStack.removeLast();
            switchFragment(backStack.getLast());
        } else {
            super.onBackPressed();
        }
    }
}
