/*
 * Hosts the WK login screens as fragments and decides which one to show on start. start stores the
 * config and callback in static fields before launching, and onCreate builds a LoginRequester from
 * that callback, then reads the last local session. With a saved session on a first login, an auto
 * login is scheduled half a second later. Otherwise, or if that auto login fails, the quick login
 * screen is shown when a session exists and the type chooser when not. Fragments are created
 * lazily by tag and reused, and back pops the inherited tag stack.
 */
package cn.elrero.gamesdk.login.wk;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrero.gamesdk.base.utils.Logger;
import cn.elrero.gamesdk.core.entity.ComponentLoginConfig;
import cn.elrero.gamesdk.core.entity.SdkBackLoginInfo;
import cn.elrero.gamesdk.core.entity.Session;
import cn.elrero.gamesdk.core.internal.IImplCallback;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.login.BaseLoginActivity;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.LoginRequester;
import cn.elrero.gamesdk.login.wk.fragment.AccountLoginFragment;
import cn.elrero.gamesdk.login.wk.fragment.ChooseTypeFragment;
import cn.elrero.gamesdk.login.wk.fragment.MobileLoginFragment;
import cn.elrero.gamesdk.login.wk.fragment.QuickLoginFragment;
import cn.elrero.gamesdk.login.wk.fragment.RegisterFragment;
import cn.yyxx.support.AndroidBug5497Workaround;
import cn.yyxx.support.ResUtils;

/**
 * Description: 登录页
 */

public class WKLoginActivity extends BaseLoginActivity {


    private FrameLayout container;
    private Fragment quickLoginFragment;
    private Fragment chooseLoginTypeFragment;
    private Fragment accountLoginFragment;
    private Fragment registerFragment;
    private Fragment mobileLoginFragment;

    private Session session = null;

    public LoginRequester loginRequester = null;

    /**
     * Static so start can hand values over before the activity exists. onCreate and initView read
     * them, so start must run before this activity is created.
     */
    public static ComponentLoginConfig loginConfig;
    private static IImplCallback callback;


    /**
     * Each call overwrites the static config and callback, so the next onCreate uses the latest
     * caller's values.
     */
    public static void start(Activity activity, ComponentLoginConfig config, IImplCallback implCallback) {
        loginConfig = config;
        callback = implCallback;
        activity.startActivity(new Intent(activity, WKLoginActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }


    /**
     * Message 200 runs autoLogin on the main thread after the delay set in startLoginFlow.
     * onDestroy removes pending 200 messages so it does not fire after the activity is gone.
     */
    @SuppressLint("HandlerLeak")
    private final Handler autoLoginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    autoLogin();
                    break;
                default:
                    break;
            }
        }
    };


    private void initView() {
        // In landscape the window pans when the keyboard opens. Otherwise the workaround helper is
        // attached after setContentView, once the content exists.
        if (loginConfig.isLand) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setContentView(ResUtils.getResId(this, "qs_wk_login", "layout"));
        if (!loginConfig.isLand) {
            AndroidBug5497Workaround.assistActivity(this);
        }
        container = findViewById(ResUtils.getResId(this, "qs_wk_login_container", "id"));
        // session stays null when no local session was saved, and that null steers both
        // startLoginFlow and showInitialFragment.
        session = SessionUtils.getInstance().getLocalLastSession();
    }


    private void showInitialFragment() {
        //判断情况选择切换的Fragment
        if (session != null) {
            //登录过，使用选择的登录方式登录
            switchFragment("WKQuickLoginFragment");
        } else {
            switchFragment("WKChooseLoginTypeFragment");
        }
    }

    /**
     * 有上次登录会话且为首次登录时延迟0.5秒自动登录，否则直接展示登录页面
     */
    private void startLoginFlow() {
        // For example, with a saved session but firstLogin false, the quick login screen shows at
        // once with no request sent.
        if (session != null && SdkBackLoginInfo.getInstance().firstLogin) {
            Logger.d("延迟0.5秒发起登录请求");
            autoLoginHandler.sendEmptyMessageDelayed(200, 500);
        } else {
            showInitialFragment();
        }
    }

    private void autoLogin() {
        // Uses the saved session's token and type. This runs only from message 200, which
        // startLoginFlow sends only when session is non-null.
        loginRequester.loginAuto(WKLoginActivity.this, session.loginToken, session.loginType, new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Success needs code 0 and a non-empty msg, which is shown as a toast before the
                // activity finishes; any other result falls back to the initial fragment.
                if (code == 0 && !TextUtils.isEmpty(msg)) {
                    showLoginTips(msg);
                    if (!isFinishing()) {
                        finish();
                    }
                } else {
                    showInitialFragment();
                }
            }
        });
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loginRequester and containerId must be set before startLoginFlow, which may call
        // autoLogin or switchFragment.
        loginRequester = new LoginRequester(callback);
        containerId = ResUtils.getResId(this, "qs_wk_login_container", "id");
        initView();
        startLoginFlow();
    }


    @Override
    public void switchFragment(String tag) {
        // Each tag maps to one fragment field, created on first use and reused after that. An
        // unknown tag does nothing, and the two-argument switchFragment does the actual swap.
        switch (tag) {
            case "WKChooseLoginTypeFragment": // 选择登录注册
                if (chooseLoginTypeFragment == null) {
                    chooseLoginTypeFragment = new ChooseTypeFragment();
                }
                switchFragment(chooseLoginTypeFragment, tag);
                break;
            case "WKQuickLoginFragment": //快速登录
                if (quickLoginFragment == null) {
                    quickLoginFragment = new QuickLoginFragment();
                }
                switchFragment(quickLoginFragment, tag);
                break;
            case "WKRegisterFragment":
                if (registerFragment == null) {
                    registerFragment = new RegisterFragment();
                }
                switchFragment(registerFragment, tag);
                break;
            case "WKAccountLoginFragment":
                if (accountLoginFragment == null) {
                    accountLoginFragment = new AccountLoginFragment();
                }
                switchFragment(accountLoginFragment, tag);
                break;
            case "WKMobileLoginFragment":
                if (mobileLoginFragment == null) {
                    mobileLoginFragment = new MobileLoginFragment();
                }
                switchFragment(mobileLoginFragment, tag);
                break;
            default:
                break;
        }
    }


    public void showLoginTips(String account) {
        // Long text is cut to its first 8 characters plus "...", so a 12-character account shows 8
        // characters then "...". Text of 8 or fewer characters is shown as is; account must not be
        // null.
        if (account.length() > 8) {
            account = account.substring(0, 8) + "...";
        }
        Toast toast = Toast.makeText(this, account, Toast.LENGTH_SHORT);
        View toastView = View.inflate(this, ResUtils.getResId(this, "qs_wk_login_tips", "layout"), null);
        TextView message = toastView.findViewById(ResUtils.getResId(this, "qs_wk_tv_account", "id"));
        message.setText(account);
        toast.setView(toastView);
        // The custom layout replaces the default toast view, which is placed at the top, offset
        // 150 pixels down.
        toast.setGravity(Gravity.TOP, 0, 150);
        toast.show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Paints the container black when the activity comes back after being stopped.
        if (container != null) {
            container.setBackgroundColor(Color.BLACK);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoLoginHandler.removeMessages(200);
    }

    @Override
    public void onBackPressed() {
        // Goes back only when the stack holds at least two tags: the top is removed and the new
        // top tag is shown again. With one entry or none, the base class's back handling runs.
        if (backStack != null && !backStack.isEmpty() && backStack.size() > 1) {
            backStack.removeLast();
            switchFragment(backStack.getLast());
        } else {
            super.onBackPressed();
        }
    }
}
