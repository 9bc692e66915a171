/*
 * Shows the login-method chooser: mobile, account and guest icons, plus an agreement checkbox and
 * link. Every login choice is gated by the agreed flag, which only the checkbox toggles; until it
 * is set, a tip dialog asks the user to accept the agreement. The mobile and account choices ask
 * QCLoginActivity to switch fragments by name. Guest login calls the activity's loginRequester
 * directly and finishes the activity on success. All clicks reach onClick, which switches on the
 * Integer tag given to each view in initViews.
 */
package cn.elrero.gamesdk.login.qc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elrero.gamesdk.core.ui.dialog.PrivacyDialog;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.qc.QCLoginActivity;
import cn.yyxx.support.ResUtils;

/**
 * 选择类型视图
 */
public class ChooseTypeFragment extends Fragment implements View.OnClickListener{

    /**
     * Inflated once per fragment instance. Later onCreateView calls return the same view with its
     * listeners and checkbox state.
     */
    private View rootView;
    /**
     * Set only when the host is a QCLoginActivity. The login, switch and guest paths dereference
     * it.
     */
    private QCLoginActivity activity;

    private ImageView mobileIcon;
    private ImageView accountIcon;
    private ImageView guestIcon;
    private ImageView checkIcon;
    private TextView agreementText;

    private int checkedIconRes;
    private int uncheckedIconRes;

    private PrivacyDialog privacyDialog = null;
    /**
     * Starts false for every new fragment instance and is changed only by toggleAgreement, so the
     * agreement must be ticked each time this fragment is created.
     */
    private boolean agreed = false;

    private void initViews(View rootView) {
        checkedIconRes = ResUtils.getResId(getActivity(), "qs_qc_check_img", "drawable");
        uncheckedIconRes = ResUtils.getResId(getActivity(), "qs_qc_uncheck_img", "drawable");

        mobileIcon = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_mobile", "id"));
        mobileIcon.setTag(1004);
        mobileIcon.setOnClickListener(this);

        accountIcon = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_account", "id"));
        accountIcon.setTag(1002);
        accountIcon.setOnClickListener(this);

        guestIcon = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_guest", "id"));
        guestIcon.setTag(1003);
        guestIcon.setOnClickListener(this);

        checkIcon = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_check", "id"));
        checkIcon.setTag(1013);
        // The checkbox starts unchecked to match agreed being false.
        checkIcon.setImageResource(uncheckedIconRes);
        checkIcon.setOnClickListener(this);

        agreementText = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_tv_agreement", "id"));
        agreementText.setTag(1008);
        agreementText.setOnClickListener(this);
    }

    private void guestLogin() {
        // Success (code 0) closes the hosting activity if it is still attached and not finishing.
        // Any other code shows msg, unless the fragment has been detached.
        activity.loginRequester.loginAsGuest(getActivity(), new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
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

    private void toggleAgreement() {
        if(agreed) {
            agreed = false;
            checkIcon.setImageResource(uncheckedIconRes);
        } else {
            agreed = true;
            checkIcon.setImageResource(checkedIconRes);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof QCLoginActivity) {
            activity = (QCLoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(),
                    "qs_qc_login_choose_type", "layout"),
                    container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int type = (int) view.getTag();

        switch (type) {
            case 1004:
                // The check breaks out of the switch, so no login starts until the box is ticked.
                // The same gate is repeated for each login choice.
                if (!agreed) {
                    DialogUtils.showTipsDialog(getActivity(), "请先同意《用户服务协议》");
                    break;
                }
                // 手机登录
                activity.switchFragment("QCMobileLoginFragment");
                break;
            case 1002:
                if (!agreed) {
                    DialogUtils.showTipsDialog(getActivity(), "请先同意《用户服务协议》");
                    break;
                }
                // 账号登录
                activity.switchFragment("QCAccountLoginFragment");
                break;
            case 1003:
                if (!agreed) {
                    DialogUtils.showTipsDialog(getActivity(), "请先同意《用户服务协议》");
                    break;
                }
                // 游客登录
                guestLogin();
                break;
            case 1008:
                // The agreement link is not gated. Any previous dialog is dismissed first so only
                // one stays open, and the new one loads QCLoginActivity.loginConfig.agreementUrl.
                if (privacyDialog != null) {
                    privacyDialog.dismiss();
                    privacyDialog = null;
                }
                privacyDialog = new PrivacyDialog(getActivity(), QCLoginActivity.loginConfig.agreementUrl);
                privacyDialog.show();
                break;
            case 1013:
                toggleAgreement();
                break;
            default:
                break;
        }
    }

}
