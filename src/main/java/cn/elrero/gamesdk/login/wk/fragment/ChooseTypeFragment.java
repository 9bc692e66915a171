/*
 * Shows the first sign-in menu, titled with the app name, where the player chooses account login,
 * mobile login or guest login, or opens a customer-service dialog. Like the other screens,
 * onCreateView binds the WKLoginActivity host and inflates once, initViews tags each clickable
 * view, and onClick dispatches on the tag. Account and mobile choices switch the host to another
 * fragment by name. Guest login runs here through the host's loginRequester and closes the host
 * activity whatever code comes back.
 */
package cn.elrero.gamesdk.login.wk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elrero.gamesdk.core.ui.dialog.ServiceDialog;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.wk.WKLoginActivity;
import cn.yyxx.support.AppUtils;
import cn.yyxx.support.ResUtils;

public class ChooseTypeFragment extends Fragment implements View.OnClickListener {

    /**
     * Host set in onCreateView when the attached Activity is a WKLoginActivity; used for fragment
     * switching and guest login.
     */
    private WKLoginActivity activity;
    private View rootView;

    private ServiceDialog serviceDialog = null;

    private void initViews(View v) {
        ImageView back = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_iv_back", "id"));
        // Tags read by onClick: 1000 back, 1002 account, 1004 mobile, 1003 guest, 1009 customer
        // service.
        back.setTag(1000);
        back.setOnClickListener(this);
        TextView title = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_title", "id"));
        title.setText(AppUtils.getAppName(getActivity()));
        LinearLayout account = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_ll_account", "id"));
        account.setTag(1002);
        account.setOnClickListener(this);
        LinearLayout mobile = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_ll_mobile", "id"));
        mobile.setTag(1004);
        mobile.setOnClickListener(this);
        LinearLayout guest = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_ll_guest", "id"));
        guest.setTag(1003);
        guest.setOnClickListener(this);
        TextView service = v.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_cs", "id"));
        service.setTag(1009);
        service.setOnClickListener(this);
    }

    /**
     * Guest login takes no input; as with account login, any result code shows msg and then closes
     * the host activity.
     */
    private void loginAsGuest() {
        activity.loginRequester.loginAsGuest(getActivity(), new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                activity.showLoginTips(msg);
                // Skip finish() when the fragment is detached (getActivity() returns null) or the
                // activity is already closing.
                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().finish();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof WKLoginActivity)
            activity = (WKLoginActivity) getActivity();
        // Inflate and wire the views only once; later calls reuse rootView.
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(), "qs_wk_login_choose_type", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int tag = (Integer) view.getTag();
        switch (tag) {
            case 1000:
                getActivity().onBackPressed();
                break;
            case 1002:
                // Each name is passed to switchFragment, which picks the screen to show.
                activity.switchFragment("WKAccountLoginFragment");
                break;
            case 1004:
                activity.switchFragment("WKMobileLoginFragment");
                break;
            case 1003:
                loginAsGuest();
                break;
            case 1009:
                // Replace any open service dialog rather than showing a second one.
                if (serviceDialog != null) {
                    serviceDialog.dismiss();
                    serviceDialog = null;
                }
                // serviceUrl comes from the static loginConfig on WKLoginActivity.
                serviceDialog = new ServiceDialog(getActivity(), WKLoginActivity.loginConfig.serviceUrl);
                serviceDialog.show();
                break;
        }
    }
}
