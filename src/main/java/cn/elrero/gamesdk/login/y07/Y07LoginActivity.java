/*
 * Hosts the Y07 login screens. start keeps the config and result callback in static fields and
 * launches the activity. onCreate builds a LoginRequester from that callback, then shows either
 * the login-type fragment or, when a session is stored locally, a countdown dialog that logs in
 * with that session's token. Countdown ticks from the static TimeDownUtils reach the dialog
 * through a main-looper Handler, which fires the automatic login at zero unless the player tapped
 * the switch button. Screens are picked by string tag, and back presses walk the inherited
 * backStack of tags.
 */
package cn.elrero.gamesdk.login.y07;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import cn.elrero.gamesdk.login.y07.fragment.AccountLoginFragment;
import cn.elrero.gamesdk.login.y07.fragment.LoginTypeFragment;
import cn.elrero.gamesdk.login.y07.fragment.MobileRegisterFragment;
import cn.elrero.gamesdk.login.y07.fragment.RegisterFragment;
import cn.elrero.gamesdk.login.y07.widget.AutoLoginDialog;
import cn.yyxx.support.AndroidBug5497Workaround;
import cn.yyxx.support.ResUtils;

public class Y07LoginActivity extends BaseLoginActivity {
    //倒计时刷新
    private static final int MSG_AUTO_LOGIN_TIMER = 101;
    //执行自动登录
    private static final int MSG_DO_AUTO_LOGIN_TASK = 102;

    /**
     * Set by start and read when the activity is created, so start must run first. Being static, a
     * later start call replaces both values for the next instance.
     */
    private static IImplCallback implCallback;
    public static ComponentLoginConfig loginConfig;

    public LoginRequester loginRequester = null;

    private LoginTypeFragment chooseTypeFragment;
    private AccountLoginFragment accountFragment;
    private MobileRegisterFragment mobileFragment;//手机号
    private RegisterFragment registerFragment;//账号注册

    /**
     * Loaded in initView; null means no stored session, so the countdown is skipped.
     */
    private Session lastSession;

    //自动登录
    private AutoLoginDialog countdownDialog = null;
    //是否取消自动登录
    private boolean autoLoginCancelled = false;
    private FrameLayout container;

    //启动登录界面
    public static void start(Activity activity, ComponentLoginConfig config, IImplCallback callback) {
        loginConfig = config;
        implCallback = callback;
        Intent intent = new Intent(activity, Y07LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }


    /**
     * Must run before showLoginPrompt, since it loads lastSession. In landscape the window pans
     * for the keyboard; in portrait AndroidBug5497Workaround is used instead.
     */
    private void initView() {
        if (loginConfig.isLand) {//为横屏
            /*
            SOFT_INPUT_ADJUST_PAN：键盘弹出时整个界面上移，不改变布局大小。
             */
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setContentView(ResUtils.getResId(this,"qs_y07_login","layout"));

        if (!loginConfig.isLand) {
            AndroidBug5497Workaround.assistActivity(this);
        }
        container = findViewById(ResUtils.getResId(this,"qs_y07_login_container","id"));
        lastSession = SessionUtils.getInstance().getLocalLastSession();
    }

    /**
     * Drops any earlier dialog so only one countdown dialog exists. With a stored session, the
     * switch button cancels the countdown, sets autoLoginCancelled and shows the login-type
     * fragment.
     */
    private void showLoginPrompt() {
        if (countdownDialog != null) {
            countdownDialog.dismiss();
            countdownDialog = null;
        }
        //未有最后一次登录
        if (lastSession == null) {
            //跳转登录页面选择
            switchFragment("Y07ChooseLoginTypeFragment");
        } else {
            countdownDialog = new AutoLoginDialog(this);
            //启动计数器
            startCountdown();
            //点击取消
            countdownDialog.getSwitchButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    countdownDialog.dismiss();
                    //取消自动登录
                    autoLoginCancelled = true;
                    //取消计数器
                    TimeDownUtils.cancel();
                    //跳转登录页面选择
                    switchFragment("Y07ChooseLoginTypeFragment");
                }
            });
            countdownDialog.show();
        }
    }

    /**
     * TimeDownUtils is shared static state. When a countdown is already running, only its callback
     * is replaced, so this instance receives the ticks without a second countdown starting. Each
     * tick becomes a MSG_AUTO_LOGIN_TIMER message carrying the remaining time as an Integer.
     */
    private void startCountdown() {
        if (!TimeDownUtils.isRunning) {
            TimeDownUtils.start(2, new TimeDownUtils.TimeDownCallback() {
                @Override
                public void onTime(int timeLeft) {
                    Message msg = Message.obtain();
                    msg.what = MSG_AUTO_LOGIN_TIMER;
                    msg.obj = timeLeft;
                    handler.sendMessage(msg);
                }
            });
            return;
        }
        TimeDownUtils.resetCallback(new TimeDownUtils.TimeDownCallback() {
            @Override
            public void onTime(int timeLeft) {
                Message msg = Message.obtain();
                msg.what = MSG_AUTO_LOGIN_TIMER;
                msg.obj = timeLeft;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Runs on the main looper, so dialog updates and the login call happen on the UI thread
     * whatever thread TimeDownUtils calls back on. A tick carrying 0 shows (0s) and then queues
     * MSG_DO_AUTO_LOGIN_TASK.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_AUTO_LOGIN_TIMER: {
                    //刷新dialog 上面的数值内容
                    int timeLeft = (Integer) msg.obj;
                    countdownDialog.getNumberText().setText("(" +
                            timeLeft + "s)");
                    if (timeLeft == 0) {
                        //自动登录
                        handler.sendEmptyMessage(MSG_DO_AUTO_LOGIN_TASK);
                    }
                    break;
                }
                case MSG_DO_AUTO_LOGIN_TASK: {
                    Logger.d("发起自动登录");
                    //玩家取消了自动登录
                    if (autoLoginCancelled) {
                        return;
                    }
                    if (lastSession != null && !isFinishing()) {
                        autoLogin();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Stops the countdown and drops the dialog before the request. Success needs code 0 and
     * non-empty content. Anything else, even code 0 with empty content, shows content in a tips
     * dialog and returns to the login-type fragment.
     */
    private void autoLogin() {
        if (countdownDialog != null) {
            //取消计数器
            TimeDownUtils.cancel();
            countdownDialog.dismiss();
            countdownDialog = null;
        }
        loginRequester.loginAuto(this, lastSession.loginToken, lastSession.loginType, new LoginCallback() {
            @Override
            public void onResult(int code, String content) {
                //自动登录成功
                if (code == 0 && !TextUtils.isEmpty(content)) {
                    if (!isFinishing()) {
                        finish();
                    }
                    return;
                }
                //自动登录失败，弹窗提示
                DialogUtils.showTipsDialog(Y07LoginActivity.this, content);
                //跳转登录页面选择
                switchFragment("Y07ChooseLoginTypeFragment");
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loginRequester is built before showLoginPrompt, because the prompt can end in autoLogin,
        // which uses it.
        loginRequester = new LoginRequester(implCallback);
        containerId = ResUtils.getResId(this,"qs_y07_login_container","id");
        //初始化界面
        initView();
        //显示登录窗口或者自动登录
        showLoginPrompt();
    }

    @Override
    public void switchFragment(String tag) {
        switch (tag) {
            case "Y07ChooseLoginTypeFragment":
                if (chooseTypeFragment == null) {
                    chooseTypeFragment = new LoginTypeFragment();
                }
                switchFragment(chooseTypeFragment, tag);
                break;
            case "Y07AccountLoginFragment":
                if (accountFragment == null) {
                    accountFragment = new AccountLoginFragment();
                }
                switchFragment(accountFragment,tag);
                break;
            case "Y07MobileLoginFragment":
                if (mobileFragment == null) {
                    mobileFragment = new MobileRegisterFragment();
                }
                switchFragment(mobileFragment, tag);
                break;
            case "Y07RegisterFragment":
                if (registerFragment == null) {
                    registerFragment = new RegisterFragment();
                }
                switchFragment(registerFragment, tag);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (container != null) {
            container.setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void onDestroy() {
        // The countdown is static, so it is cancelled here to stop ticks reaching this activity's
        // handler after destruction.
        super.onDestroy();
        //取消计数器
        TimeDownUtils.cancel();
    }


    @Override
    public void onBackPressed() {
        if (backStack.isEmpty() || backStack.size() <= 1) {
            //退出
            super.onBackPressed();
        } else {
            String lastFragment = backStack.getLast();
            switch (lastFragment) {
                case "Y07AccountLoginFragment":
                    accountFragment.handleBack();
                    break;
                case "Y07MobileLoginFragment":
                    mobileFragment.clearInputs();
                    break;
            }
            backStack.removeLast();
            switchFragment(backStack.getLast());
        }
    }

}
