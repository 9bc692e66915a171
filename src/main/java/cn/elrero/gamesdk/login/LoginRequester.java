/*
 * Runs the SDK's login and registration requests and turns a successful response into a stored
 * session. On success, each login parses the response into the SdkBackLoginInfo singleton first,
 * then reads that singleton to build a Session, saves it through SessionUtils, clears firstLogin,
 * and notifies two listeners. The per-call LoginCallback gets the user name, and the shared
 * IImplCallback gets the whole login info as JSON. On failure, both get -1: the LoginCallback
 * always gets fixed failure text, while the shared callback gets the server message, or that text
 * when the message is empty. loginType records the flow: 1 account, 2 guest, 3 mobile, or the
 * caller's value for auto login.
 */
package cn.elrero.gamesdk.login;

import android.app.Activity;
import android.text.TextUtils;

import cn.elrero.gamesdk.core.entity.ResultInfo;
import cn.elrero.gamesdk.core.entity.SdkBackLoginInfo;
import cn.elrero.gamesdk.core.entity.Session;
import cn.elrero.gamesdk.core.internal.IImplCallback;
import cn.elrero.gamesdk.core.internal.IRequestCallback;
import cn.elrero.gamesdk.core.network.SdkRequest;
import cn.elrero.gamesdk.core.utils.SessionUtils;

public class LoginRequester {

    /**
     * Set once in the constructor and shared by every request; it is dereferenced on every result,
     * so it must not be null.
     */
    private IImplCallback callback = null;

    public LoginRequester(IImplCallback callback) {
        this.callback = callback;
    }

    /**
     * 账号登录
     */
    public void loginWithAccount(final Activity activity, final String userName, final String userPwd, final LoginCallback loginCallback) {
        SdkRequest.getInstance().accountLogin(activity, userName, userPwd, new IRequestCallback() {

            @Override
            public void onResponse(ResultInfo result) {
                // A response with code 0 but an empty data field is treated as a failure.
                if (result.code == 0 && !TextUtils.isEmpty(result.data)) {
                    // Must run before any field is read below, because the session and both
                    // callbacks take their values from this singleton.
                    SdkBackLoginInfo.getInstance().initLoginInfo(result.data);

                    //构建本地session
                    Session session = new Session();
                    session.openId = SdkBackLoginInfo.getInstance().openId;
                    // Only this flow stores the name and password as typed; the other flows take
                    // the user name from the server and store no password.
                    session.userName = userName;
                    session.userPwd = userPwd;
                    session.loginToken = SdkBackLoginInfo.getInstance().loginToken;
                    session.loginType = 1;
                    //把session保存到本地
                    SessionUtils.getInstance().saveSession(session);

                    SdkBackLoginInfo.getInstance().firstLogin = false;
                    // The UI callback gets the server's user name, which can differ from the typed
                    // one.
                    loginCallback.onResult(0, SdkBackLoginInfo.getInstance().userName);
                    callback.onResult(0, SdkBackLoginInfo.getInstance().toJsonString());
                } else {
                    loginCallback.onResult(-1, "登录失败");
                    if (TextUtils.isEmpty(result.msg)){
                        callback.onResult(-1, "登录失败");
                    }else {
                        callback.onResult(-1, result.msg);
                    }

                }
            }
        });
    }

    /**
     * 手机号登录
     */
    public void loginWithMobile(final Activity activity, final String mobile, final String key, String type, final LoginCallback loginCallback) {
        SdkRequest.getInstance().mobileLogin(activity, mobile, key, "1", new IRequestCallback() {

            @Override
            public void onResponse(ResultInfo result) {
                if (result.code == 0 && !TextUtils.isEmpty(result.data)) {
                    SdkBackLoginInfo.getInstance().initLoginInfo(result.data);

                    //构建本地session
                    Session session = new Session();
                    session.openId = SdkBackLoginInfo.getInstance().openId;
                    session.userName = SdkBackLoginInfo.getInstance().userName;
                    session.loginToken = SdkBackLoginInfo.getInstance().loginToken;
                    session.loginType = 3;
                    //把session保存到本地
                    SessionUtils.getInstance().saveSession(session);

                    SdkBackLoginInfo.getInstance().firstLogin = false;
                    loginCallback.onResult(0, SdkBackLoginInfo.getInstance().userName);
                    callback.onResult(0, SdkBackLoginInfo.getInstance().toJsonString());
                } else {
                    loginCallback.onResult(-1, "登录失败");
                    if (TextUtils.isEmpty(result.msg)){
                        callback.onResult(-1, "登录失败");
                    }else {
                        callback.onResult(-1, result.msg);
                    }

                }
            }
        });
    }

    /**
     * 游客登录
     */
    public void loginAsGuest(final Activity activity, final LoginCallback loginCallback) {
        SdkRequest.getInstance().guestLogin(activity, new IRequestCallback() {
            @Override
            public void onResponse(ResultInfo result) {
                if (result.code == 0 && !TextUtils.isEmpty(result.data)) {
                    SdkBackLoginInfo.getInstance().initLoginInfo(result.data);

                    Session session = new Session();
                    session.openId = SdkBackLoginInfo.getInstance().openId;
                    session.userName = SdkBackLoginInfo.getInstance().userName;
                    session.loginToken = SdkBackLoginInfo.getInstance().loginToken;
                    session.loginType = 2;
                    //把session保存到本地
                    SessionUtils.getInstance().saveSession(session);

                    SdkBackLoginInfo.getInstance().firstLogin = false;
                    loginCallback.onResult(0, SdkBackLoginInfo.getInstance().userName);
                    callback.onResult(0, SdkBackLoginInfo.getInstance().toJsonString());
                } else {
                    loginCallback.onResult(-1, "登录失败");
                    if (TextUtils.isEmpty(result.msg)){
                        callback.onResult(-1, "登录失败");
                    }else {
                        callback.onResult(-1, result.msg);
                    }
                }
            }
        });
    }

    /**
     * 自动登录
     */
    public void loginAuto(final Activity activity, String loginToken, final int loginType, final LoginCallback loginCallback) {
        SdkRequest.getInstance().autoLogin(activity, loginToken, new IRequestCallback() {
            @Override
            public void onResponse(ResultInfo result) {
                if (result.code == 0 && !TextUtils.isEmpty(result.data)) {
                    SdkBackLoginInfo.getInstance().initLoginInfo(result.data);

                    Session session = new Session();
                    session.openId = SdkBackLoginInfo.getInstance().openId;
                    session.userName = SdkBackLoginInfo.getInstance().userName;
                    session.loginToken = SdkBackLoginInfo.getInstance().loginToken;
                    // The caller's type is kept, so a session restored by token keeps the type of
                    // the login that first created it.
                    session.loginType = loginType;
                    //把session保存到本地
                    SessionUtils.getInstance().saveSession(session);

                    SdkBackLoginInfo.getInstance().firstLogin = false;
                    loginCallback.onResult(0, SdkBackLoginInfo.getInstance().userName);
                    callback.onResult(0, SdkBackLoginInfo.getInstance().toJsonString());
                } else {
                    loginCallback.onResult(-1, "登录失败");
                    if (TextUtils.isEmpty(result.msg)){
                        callback.onResult(-1, "登录失败");
                    }else {
                        callback.onResult(-1, result.msg);
                    }

                }
            }
        });
    }

    /**
     * 注册
     */
    public void register(final Activity activity, final String userName, final String userPwd, final LoginCallback loginCallback){
        SdkRequest.getInstance().registerUser(activity, userName, userPwd, new IRequestCallback() {
            @Override
            public void onResponse(ResultInfo result) {
                if (result.code == 0 && !TextUtils.isEmpty(result.data)){
                    //注册完成 直接登录
                    loginWithAccount(activity, userName, userPwd, loginCallback);
                    // Set right after the login request is issued, not when it completes.
                    SdkBackLoginInfo.getInstance().isReg = 1;
                }else {
                    loginCallback.onResult(-1, "注册失败");
                    if (TextUtils.isEmpty(result.msg)){
                        callback.onResult(-1, "注册失败");
                    }else {
                        callback.onResult(-1, result.msg);
                    }

                }
            }
        });
    }

}
