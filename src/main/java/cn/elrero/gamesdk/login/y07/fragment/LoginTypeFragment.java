/*
 * Shows the login-method chooser inside Y07LoginActivity. It offers three login entries, an
 * agreement checkbox image and an agreement link. Each clickable view gets an integer tag and this
 * fragment as its listener, so onClick dispatches only on the tag. The three login entries are
 * gated on the agreed flag, which only the checkbox toggles. The mobile and account entries hand
 * off to another fragment through activity.switchFragment, while the guest entry calls
 * activity.loginRequester directly and finishes the host activity on success.
 */
package cn.elrero.gamesdk.login.y07.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrero.gamesdk.core.ui.dialog.PrivacyDialog;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.y07.Y07LoginActivity;
import cn.yyxx.support.ResUtils;

public class LoginTypeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView only when the host is a Y07LoginActivity; onClick and guestLogin
     * dereference it.
     */
    private Y07LoginActivity activity;
    /**
     * Cached inflated layout: later onCreateView calls return it as is, so initViews and its
     * listener wiring run once per fragment instance.
     */
    private View rootView;
    private LinearLayout mobileLayout;//手机号登录
    private LinearLayout accountLayout;//账号登录
    private LinearLayout guestLayout;//访客登录
    private ImageView checkView;
    private TextView agreementText; // 用户协议

    /**
     * At most one agreement dialog is held; a new click dismisses the previous one before showing
     * another.
     */
    private PrivacyDialog privacyDialog = null;

    /**
     * Starts false for each new fragment instance and is checked before each of the three login
     * actions.
     */
    private boolean agreed = false;                        // 是否同意用户服务协议
    private int checkedResId;                        // 选中的图标
    private int uncheckedResId;                        // 未选中的图标

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof Y07LoginActivity) {
            activity = (Y07LoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(this.getActivity(), "qs_y07_login_choose_type", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View rootView) {
        // Resource ids are resolved by name at runtime through ResUtils; toggleAgreement swaps
        // checkView's background between these two.
        checkedResId = ResUtils.getResId(getActivity(), "qs_y07_check_img", "drawable");
        uncheckedResId = ResUtils.getResId(getActivity(), "qs_y07_uncheck_img", "drawable");

        mobileLayout = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_ll_mobile", "id"));
        // The tag is the key onClick switches on, so changing it here requires changing the
        // matching case.
        mobileLayout.setTag(1004);
        mobileLayout.setOnClickListener(this);

        accountLayout = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_ll_account", "id"));
        accountLayout.setTag(1002);
        accountLayout.setOnClickListener(this);

        guestLayout = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_ll_guest", "id"));
        guestLayout.setTag(1003);
        guestLayout.setOnClickListener(this);

        checkView = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_iv_check", "id"));
        checkView.setTag(1013);
        // The initial image matches agreed == false.
        checkView.setBackgroundResource(uncheckedResId);
        checkView.setOnClickListener(this);

        agreementText = rootView.findViewById(ResUtils.getResId(this.getActivity(), "qs_y07_tv_agreement", "id"));
        agreementText.setTag(1008);
        agreementText.setOnClickListener(this);
    }

    /**
     * 访客登录
     */
    private void guestLogin() {
        activity.loginRequester.loginAsGuest(this.getActivity(), new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                if (code == 0) {
                    // The callback may arrive after the fragment is detached, so getActivity() is
                    // re-read and checked; code 0 closes the whole login activity, any other code
                    // shows msg in a tips dialog.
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
     * 切换同意协议的勾选状态
     */
    private void toggleAgreement() {
        // Flag and image are changed together so the displayed state always matches agreed.
        if (agreed) {
            agreed = false;
            checkView.setBackgroundResource(uncheckedResId);
        } else {
            agreed = true;
            checkView.setBackgroundResource(checkedResId);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each clickable view was given an Integer tag in initViews; the cast unboxes it.
        int tag = (int) v.getTag();
        switch (tag) {
            case 1008: // 用户协议
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                    privacyDialog = null;
                }
                // The dialog loads the URL held in the static Y07LoginActivity.loginConfig.
                privacyDialog = new PrivacyDialog(getActivity(), Y07LoginActivity.loginConfig.agreementUrl);
                privacyDialog.show();
                break;

            case 1002: // 账号登陆
                // The same guard repeats in all three login cases; returning early leaves the
                // current screen unchanged.
                if (!agreed) {
                    DialogUtils.showTipsDialog(getActivity(), "请先同意《用户服务协议》");
                    return;
                }
                activity.switchFragment("Y07AccountLoginFragment");
                break;

            case 1004: // 手机号登陆
                if (!agreed) {
                    DialogUtils.showTipsDialog(getActivity(), "请先同意《用户服务协议》");
                    return;
                }
                activity.switchFragment("Y07MobileLoginFragment");
                break;

            case 1003: // 试用登录
                if (!agreed) {
                    DialogUtils.showTipsDialog(getActivity(), "请先同意《用户服务协议》");
                    return;
                }
                guestLogin();
                break;

            case 1013: // 勾选协议
                toggleAgreement();
                break;
        }
    }


}
