/*
 * Shows the account-and-password login screen inside QCLoginActivity. onCreateView inflates the
 * layout once, initViews wires the inputs and buttons, and loadSavedAccounts then fills the fields
 * from locally stored sessions. Those sessions are held in the sessions list, which
 * populateAccountList turns into a drop-down of saved accounts: tapping a row copies its
 * credentials into the inputs, and its delete icon removes the stored session and rebuilds the
 * list. Button clicks reach onClick, which dispatches on the Integer tag set on each view. A login
 * request goes through the activity's loginRequester and finishes the activity on success.
 */
package cn.elrero.gamesdk.login.qc.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elrero.gamesdk.core.entity.Session;
import cn.elrero.gamesdk.core.impl.SdkBridgeImpl;
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.ui.dialog.ForgetPwdDialog;
import cn.elrero.gamesdk.core.utils.DialogUtils;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.qc.QCLoginActivity;
import cn.yyxx.support.ResUtils;

import java.util.ArrayList;

/**
 * 账号登录视图
 */
public class AccountLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Cached root view. onCreateView inflates only when this is null, so the views and listeners
     * set up in initViews are kept when the view is recreated for the same fragment instance.
     */
    private View rootView;
    /**
     * Set only when the host is a QCLoginActivity. onClick and login dereference it, so those
     * paths need that host.
     */
    private QCLoginActivity activity;
    /**
     * Kept from onCreateView because populateAccountList inflates list rows with it, including
     * later when a session is deleted.
     */
    private LayoutInflater inflater;

    private ImageView returnButton;
    private EventEditText accountInput;
    private EventEditText pwdInput;
    private Button loginButton;
    private LinearLayout registerLayout;
    private TextView forgetPwdText;
    private RelativeLayout accountListLayout;
    private ScrollView accountListScroll;
    private LinearLayout accountListContainer;

    /**
     * Drawable ids are looked up by name at runtime. The show/hide pair marks the password toggle,
     * and the up/down pair marks whether the account list is open.
     */
    private int showPwdIconRes;
    private int hidePwdIconRes;
    private int pickUpIconRes;
    private int pickDownIconRes;

    /**
     * Tracks whether the password is shown as plain text. Only the password field's right icon
     * flips it.
     */
    private boolean pwdVisible = false;

    private ForgetPwdDialog forgetPwdDialog = null;

    /**
     * Saved sessions offered in the account list, in the order SessionUtils returns them, keeping
     * only loginType 1. loadSavedAccounts appends to this list, so it must be cleared before a
     * reload.
     */
    private final ArrayList<Session> sessions = new ArrayList<>();

    private void initViews(View rootView) {
        showPwdIconRes = ResUtils.getResId(getActivity(), "qs_qc_show_img", "drawable");
        hidePwdIconRes = ResUtils.getResId(getActivity(), "qs_qc_hide_img", "drawable");
        pickUpIconRes = ResUtils.getResId(getActivity(), "qs_qc_pick_up_img", "drawable");
        pickDownIconRes = ResUtils.getResId(getActivity(), "qs_qc_pick_down_img", "drawable");

        returnButton = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_return", "id"));
        // Each clickable view gets an Integer tag that onClick switches on. A view wired to this
        // listener without a tag would fail the unboxing cast there.
        returnButton.setTag(1000);
        returnButton.setOnClickListener(this);

        accountInput = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_eet_account", "id"));
        accountInput.getEditText().setHint("请输入账号");
        accountInput.getRightImageView().setImageResource(pickDownIconRes);
        accountInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAccountList();
            }
        });

        pwdInput = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_eet_pwd", "id"));
        pwdInput.getEditText().setHint("请输入密码");
        pwdInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdInput.getRightImageView().setImageResource(showPwdIconRes);
        pwdInput.getRightImageView().setVisibility(View.VISIBLE);
        pwdInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the input type between the password and visible-password variations. The
                // icon shows hidePwdIconRes while the text is visible, so it always offers the
                // opposite action.
                if(!pwdVisible) {
                    pwdVisible = true;
                    pwdInput.getRightImageView().setImageResource(hidePwdIconRes);
                    pwdInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdVisible = false;
                    pwdInput.getRightImageView().setImageResource(showPwdIconRes);
                    pwdInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        registerLayout = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_ll_register", "id"));
        registerLayout.setTag(1006);
        registerLayout.setOnClickListener(this);
        // The register entry is hidden unless the init flag isRegLoginOn is exactly 1. Any other
        // value, including 0, removes it from the layout.
        if (SdkBridgeImpl.initBean.isRegLoginOn != 1) {
            registerLayout.setVisibility(View.GONE);
        }

        forgetPwdText = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_tv_forget", "id"));
        forgetPwdText.setTag(1007);
        forgetPwdText.setOnClickListener(this);

        loginButton = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_btn_login", "id"));
        loginButton.setTag(10010);
        loginButton.setOnClickListener(this);

        accountListLayout = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_rl_account_list", "id"));
        accountListScroll = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_sv_account_list", "id"));
        accountListContainer = rootView.findViewById(ResUtils.getResId(getActivity(), "qs_qc_ll_account_list", "id"));

        // The list starts hidden. loadSavedAccounts runs last because it needs accountInput,
        // pwdInput and the list views to be found already.
        accountListLayout.setVisibility(View.GONE);
        loadSavedAccounts();
    }

    /**
     * Reads stored sessions, keeps only those with loginType 1, and prefills both inputs from the
     * first one kept. The drop-down arrow and list are offered only when two or more remain; one
     * session just prefills, and none hides the arrow. Example: three stored sessions, two of them
     * loginType 1, give a prefilled first account and a two-row list.
     */
    private void loadSavedAccounts() {
        ArrayList<Session> localSessions = SessionUtils.getInstance().getLocalSessionLimit3();
        if (localSessions == null || localSessions.size() == 0) {
            accountInput.getRightImageView().setVisibility(View.GONE);
            return;
        }

        for (Session session : localSessions) {
            if (session.loginType != 1) {
                continue;
            }
            sessions.add(session);
        }

        if (sessions.size() > 0) {
            Session lastSession = sessions.get(0);
            if (lastSession != null) {
                accountInput.getEditText().setText(lastSession.userName);
                pwdInput.getEditText().setText(lastSession.userPwd);
            }
            if (sessions.size() > 1) {
                populateAccountList();
                accountInput.getRightImageView().setVisibility(View.VISIBLE);
            } else {
                accountInput.getRightImageView().setVisibility(View.GONE);
                accountListLayout.setVisibility(View.GONE);
            }
        } else {
            accountInput.getRightImageView().setVisibility(View.GONE);
            accountListLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds the rows from sessions and sizes the scroll view. Rows take the account field's
     * fixed height, or 100 when that height is 0 or negative (MATCH_PARENT is -1, WRAP_CONTENT is
     * -2).
     */
    private void populateAccountList() {
        accountListContainer.removeAllViews();

        int itemHeight = 100;
        if (accountInput.getLayoutParams().height > 0) {
            itemHeight = accountInput.getLayoutParams().height;
        }
        int scrollHeight = 0;
        // The scroll view fits every row for one or two sessions, and one row fewer from three
        // sessions on, so the rest scroll. With itemHeight 100: 2 sessions give 200, 3 give 200, 4
        // give 300. Divider lines are not counted.
        if (sessions.size() > 0) {
            if (sessions.size() < 3) {
                scrollHeight = sessions.size() * itemHeight;
            } else {
                scrollHeight = (sessions.size() - 1) * itemHeight;
            }
        }
        for (int i = 0, j = sessions.size(); i < j; i++) {
            Session session = sessions.get(i);

            View topLine = new View(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            topLine.setLayoutParams(params);
            topLine.setBackgroundColor(Color.parseColor("#4D505050"));
            // A divider is added only once a row already exists, so there is no line above the
            // first row. Three sessions give row, line, row, line, row.
            if (accountListContainer.getChildCount() > 0) {
                accountListContainer.addView(topLine);
            }

            View item = inflater.inflate(ResUtils.getResId(getActivity(), "qs_qc_account_list_item", "layout"), null);
            // Each row's listeners capture their own Session, so a tap acts on that entry.
            item.setOnClickListener(new SessionClickListener(session));

            TextView accountNameText = item.findViewById(ResUtils.getResId(getActivity(), "qs_qc_tv_name", "id"));
            accountNameText.setGravity(Gravity.CENTER_VERTICAL);
            accountNameText.setPadding(15, 0, 0, 0);
            accountNameText.setText(session.userName);

            ImageView deleteButton = item.findViewById(ResUtils.getResId(getActivity(), "qs_qc_iv_right", "id"));
            deleteButton.setOnClickListener(new DeleteSessionListener(session));

            item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    itemHeight));
            accountListContainer.addView(item, accountListContainer.getChildCount());
        }

        accountListScroll.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                scrollHeight));
    }

    /**
     * Closes the list and resets the arrow. Does nothing when no sessions are loaded or the list
     * is already hidden.
     */
    private void hideAccountList() {
        if (sessions.size() > 0 && accountListLayout.getVisibility() == View.VISIBLE) {
            accountInput.getRightImageView().setImageResource(pickDownIconRes);
            accountListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Flips the list between GONE and VISIBLE and sets the matching arrow icon. It is reached only
     * from the account field's arrow.
     */
    private void toggleAccountList() {
        if (accountListLayout.getVisibility() == View.GONE) {
            accountInput.getRightImageView().setImageResource(pickUpIconRes);
            accountListLayout.setVisibility(View.VISIBLE);
        } else {
            accountInput.getRightImageView().setImageResource(pickDownIconRes);
            accountListLayout.setVisibility(View.GONE);
        }
    }

    private void login() {
        String account = accountInput.getEditText().getText().toString();
        String pwd = pwdInput.getEditText().getText().toString();
        // Both fields must be non-empty before a request is sent. Otherwise a tip dialog is shown
        // and nothing else happens.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
            DialogUtils.showTipsDialog(getActivity(), "账号或密码不能为空");
            return;
        }

        activity.loginRequester.loginWithAccount(getActivity(), account, pwd, new LoginCallback() {
            @Override
            public void onResult(int code, String msg) {
                // Code 0 means success and closes the hosting activity. getActivity is checked
                // because the callback may arrive after the fragment is detached. Any other code
                // shows msg in a tip dialog.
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflater must be stored before initViews runs, since initViews reaches
        // populateAccountList through loadSavedAccounts.
        this.inflater = inflater;
        if (getActivity() instanceof QCLoginActivity) {
            activity = (QCLoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(), "qs_qc_login_account",
                    "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    /**
     * Lets code outside the fragment close the account list. It follows the same no-op rules as
     * hideAccountList.
     */
    public void collapseAccountList() {
        hideAccountList();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int type = (int) view.getTag();
        switch (type) {
            case 1000:
                // 返回
                activity.onBackPressed();
                break;
            case 1006:
                // 注册
                activity.switchFragment("QCRegisterFragment");
                break;
            case 1007:
                // 找回密码
                if (forgetPwdDialog != null) {
                    forgetPwdDialog.dismiss();
                    forgetPwdDialog = null;
                }
                forgetPwdDialog = new ForgetPwdDialog(getActivity(), QCLoginActivity.loginConfig.forgetPwdUrl);
                forgetPwdDialog.show();
                break;
            case 10010:
                // 账号登录
                login();
                break;
            default:
                break;
        }
    }

    /**
     * Fills both inputs from the tapped row's session and closes the list.
     */
    private class SessionClickListener implements View.OnClickListener {

        private Session session = null;

        SessionClickListener(Session session) {
            this.session = session;
        }

        @Override
        public void onClick(View view) {
            accountInput.getRightImageView().setImageResource(pickUpIconRes);
            hideAccountList();

            accountInput.getEditText().setText(this.session.userName);
            pwdInput.getEditText().setText(this.session.userPwd);
        }
    }

    /**
     * Removes the stored session by openId, then clears sessions and reloads from storage. The
     * reload rebuilds or hides the list and, when any session remains, refills the inputs from the
     * new first one.
     */
    private class DeleteSessionListener implements View.OnClickListener {

        private Session session = null;

        DeleteSessionListener(Session session) {
            this.session = session;
        }

        @Override
        public void onClick(View view) {
            SessionUtils.getInstance().removeSession(this.session.openId);
            sessions.clear();
            loadSavedAccounts();
        }
    }

}
