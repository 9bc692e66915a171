/*
 * Shows the account and password login form, prefilled from locally saved sessions with loginType
 * 1, and lets the player pick or delete saved accounts from a dropdown under the account field.
 * Views are built once in initViews, and taps are routed through onClick by integer view tags;
 * each dropdown row carries its own listeners holding that row's Session. Login and navigation go
 * through the host Y07LoginActivity: its loginRequester sends the request, a successful result
 * finishes the activity, and back and register taps call the activity's onBackPressed and
 * switchFragment.
 */
package cn.elrero.gamesdk.login.y07.fragment;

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
import cn.elrero.gamesdk.login.y07.Y07LoginActivity;
import cn.yyxx.support.ResUtils;

import java.util.ArrayList;

public class AccountLoginFragment extends Fragment implements View.OnClickListener {
    private Y07LoginActivity loginActivity;
    private View rootView;
    private LayoutInflater inflater;

    private ImageView backIcon;//返回
    private EventEditText accountEdit;
    private EventEditText pwdEdit;
    private Button loginButton;
    private LinearLayout registerLayout;
    private TextView forgetText;
    private int showPwdRes;//可见密码
    private int hidePwdRes;//隐藏密码
    private int pickUpRes;//箭头向上
    private int pickDownRes;//箭头向下
    private boolean pwdVisible = false;

    /**
     * Holds only loginType 1 sessions, in the order SessionUtils returns them; index 0 prefills
     * the form. loadSavedAccounts appends without clearing, so a reload must clear this list
     * first, as RemoveAccountListener does.
     */
    private final ArrayList<Session> savedSessions = new ArrayList<>();
    private RelativeLayout accountListLayout;
    private ScrollView accountListScroll;
    private LinearLayout accountListContainer;

    //忘记密码的弹窗
    private ForgetPwdDialog forgetPwdDialog = null;

    /**
     * Runs once per fragment because onCreateView keeps rootView. Clickable views get integer tags
     * that onClick switches on, so a new button needs both a tag and a matching case.
     */
    private void initViews(View rootView) {
        showPwdRes = ResUtils.getResId(getActivity(),"qs_y07_show_img","drawable");
        hidePwdRes = ResUtils.getResId(getActivity(),"qs_y07_hide_img","drawable");
        pickUpRes = ResUtils.getResId(getActivity(),"qs_y07_pick_up_img","drawable");
        pickDownRes = ResUtils.getResId(getActivity(),"qs_y07_pick_down_img","drawable");

        backIcon = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_iv_return","id"));
        backIcon.setTag(1000);
        backIcon.setOnClickListener(this);

        accountEdit = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_eet_account","id"));
        accountEdit.getEditText().setHint("请输入账号");
        accountEdit.getRightImageView().setBackgroundResource(pickDownRes);
        accountEdit.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAccountList();
            }
        });
        pwdEdit = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_eet_pwd","id"));
        pwdEdit.getEditText().setHint("请输入密码");
        pwdEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwdEdit.getRightImageView().setBackgroundResource(showPwdRes);
        pwdEdit.getRightImageView().setVisibility(View.VISIBLE);
        // Swaps between the masked and visible password input types. The icon is showPwdRes while
        // the text is masked and hidePwdRes while it is visible.
        pwdEdit.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!pwdVisible) {
                    pwdVisible = true;
                    pwdEdit.getRightImageView().setBackgroundResource(hidePwdRes);
                    pwdEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    pwdVisible = false;
                    pwdEdit.getRightImageView().setBackgroundResource(showPwdRes);
                    pwdEdit.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        registerLayout = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_ll_register","id"));
        registerLayout.setTag(1006);
        registerLayout.setOnClickListener(this);
        // The register entry stays visible only when isRegLoginOn is exactly 1; any other value
        // hides it.
        if (SdkBridgeImpl.initBean.isRegLoginOn != 1) {
            registerLayout.setVisibility(View.GONE);
        }

        forgetText = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_tv_forget","id"));
        forgetText.setTag(1007);
        forgetText.setOnClickListener(this);

        loginButton = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_btn_login","id"));
        loginButton.setTag(10010);
        loginButton.setOnClickListener(this);

        accountListLayout = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_rl_account_list","id"));
        accountListScroll = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_sv_account_list","id"));
        accountListContainer = rootView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_ll_account_list","id"));
        accountListLayout.setVisibility(View.GONE);

        // 读取本地保存的账号密码数据
        loadSavedAccounts();
    }

    /**
     * Fills the edit texts, so it must run after the views exist. With no sessions at all, the
     * arrow is hidden and nothing else changes. Otherwise the first kept session fills both
     * fields. Only with two or more kept sessions is the list built and the arrow shown; with
     * exactly one, the arrow and list stay hidden. After a removal this runs again, refilling the
     * fields with the new first session.
     */
    private void loadSavedAccounts() {
        ArrayList<Session> sessions = SessionUtils.getInstance().getLocalSessionLimit3();
        if (sessions == null || sessions.size() == 0) {
            accountEdit.getRightImageView().setVisibility(View.GONE);
            return;
        }
        for (Session session : sessions) {
            if (session.loginType != 1) {
                continue;
            }
            savedSessions.add(session);
        }
        if (savedSessions.size() > 0) {// 优先填充初始界面数据
            Session lastSession = savedSessions.get(0);
            if (lastSession != null) {
                accountEdit.getEditText().setText(lastSession.userName);
                pwdEdit.getEditText().setText(lastSession.userPwd);
            }
            if (savedSessions.size() > 1) {// 记录多于一个账号时显示下拉列表
                fillAccountList();
                accountEdit.getRightImageView().setVisibility(View.VISIBLE);
                return;
            }
        }
        accountEdit.getRightImageView().setVisibility(View.GONE);
        accountListLayout.setVisibility(View.GONE);
    }

    /**
     * Rebuilds the rows from scratch on every call, so repeated calls after removals do not
     * duplicate entries.
     */
    private void fillAccountList() {
        accountListContainer.removeAllViews();
        // 获取accountEdit显示的高度
        int itemHeight = 100;//默认值
        // Rows copy the account field's fixed height. When that height is not positive, as with
        // MATCH_PARENT or WRAP_CONTENT, 100 pixels is used.
        if (accountEdit.getLayoutParams().height > 0) {
            itemHeight = accountEdit.getLayoutParams().height;
        }
        int listHeight = 0;
        if (savedSessions.size() > 0) {
            // The scroll shows every row for one or two sessions and one row fewer from three on.
            // With 100-pixel rows, 2 sessions give 200 and 3 sessions also give 200, leaving the
            // third row to scroll into view.
            listHeight = savedSessions.size() < 3 ? savedSessions.size() * itemHeight : ( savedSessions.size() - 1 ) * itemHeight;
        }

        for (int i = 0; i < savedSessions.size(); i++) {
            Session session = savedSessions.get(i);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
            View divider= new View(getActivity());
            divider.setLayoutParams(layoutParams);
            divider.setBackgroundColor(Color.parseColor("#4D505050"));
            // A 2-pixel divider goes before every row except the first, since the container is
            // empty only before the first row is added.
            if (accountListContainer.getChildCount() > 0) {
                accountListContainer.addView(divider);
            }
            // Uses the inflater cached in onCreateView. Tapping the row loads that account, and
            // tapping its right image deletes it.
            View sessionView = inflater.inflate(ResUtils.getResId(getActivity(),"qs_y07_account_list_item", "layout"), null);
            sessionView.setOnClickListener(new AccountItemListener(session));
            TextView tv = sessionView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_tv_name", "id"));
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(15,0,0,0);
            tv.setText(session.userName);

            ImageView img = sessionView.findViewById(ResUtils.getResId(getActivity(),"qs_y07_iv_right", "id"));
            img.setOnClickListener(new RemoveAccountListener(session));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            sessionView.setLayoutParams(params);
            accountListContainer.addView(sessionView, accountListContainer.getChildCount());
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, listHeight);
        accountListScroll.setLayoutParams(lp);
    }

    /**
     * Acts only when the list is open and there are saved sessions, so calling it on back with
     * nothing open changes nothing.
     */
    private void hideAccountList() {
        if (savedSessions.size() > 0 && accountListLayout.getVisibility() == View.VISIBLE) {
            accountEdit.getRightImageView().setBackgroundResource(pickDownRes);
            accountListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The arrow points up while the list is open and down while it is closed.
     */
    private void toggleAccountList() {
        if (accountListLayout.getVisibility() == View.GONE) {
            accountEdit.getRightImageView().setBackgroundResource(pickUpRes);
            accountListLayout.setVisibility(View.VISIBLE);
        } else {
            accountEdit.getRightImageView().setBackgroundResource(pickDownRes);
            accountListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * An empty account or password is rejected locally with a tips dialog and no request is sent.
     * On code 0 the host activity is finished; on any other code, content is shown in a tips
     * dialog. Both branches check getActivity because the fragment may be detached when the
     * callback arrives.
     */
    private void doLogin() {
        String username = accountEdit.getEditText().getText().toString();
        String pwd = pwdEdit.getEditText().getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
            DialogUtils.showTipsDialog(getActivity(), "账号或密码不能为空");
            return;
        }
        loginActivity.loginRequester.loginWithAccount(getActivity(), username, pwd, new LoginCallback() {
            @Override
            public void onResult(int code, String content) {
                if (code == 0) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().finish();
                    }
                    return;
                }
                if (getActivity() != null)
                    DialogUtils.showTipsDialog(getActivity(), content);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.inflater = inflater;
        if (getActivity() instanceof Y07LoginActivity) {
            loginActivity = (Y07LoginActivity) getActivity();
        }
        if (rootView == null) {
            rootView = inflater.inflate(
                    ResUtils.getResId(getActivity(),"qs_y07_login_account", "layout"),
                    container,
                    false
            );
            initViews(rootView);
        }
        return rootView;
    }

    // 响应back 按钮事件
    public void handleBack() {
        hideAccountList();
    }


    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int tag = (int) v.getTag();
        switch (tag) {
            case 1007:
                // An open forgot-password dialog is dismissed before a new one is made, so
                // repeated taps never stack dialogs. The URL comes from the activity's static
                // loginConfig.
                if (forgetPwdDialog != null) {
                    forgetPwdDialog.dismiss();
                    forgetPwdDialog = null;
                }
                forgetPwdDialog = new ForgetPwdDialog(getActivity(), Y07LoginActivity.loginConfig.forgetPwdUrl);
                forgetPwdDialog.show();
                break;
            case 1000:
                // Goes through the activity so the back stack is popped the same way as for the
                // system back key, which also calls handleBack.
                loginActivity.onBackPressed();
                break;
            case 1006:
                loginActivity.switchFragment("Y07RegisterFragment");
                break;
            case 10010:
                doLogin();
                break;
        }
    }

    /**
     * Deletes the row's session by openId, then clears savedSessions and reloads, which rebuilds
     * the list and refills the fields.
     */
    private class RemoveAccountListener implements View.OnClickListener {
        private Session session = null;

        RemoveAccountListener(Session session) {
            this.session = session;
        }

        @Override
        public void onClick(View v) {
            // 移除本地保存的记录
            SessionUtils.getInstance().removeSession(session.openId);
            // 移除之后刷新UI
            savedSessions.clear();
            loadSavedAccounts();
        }
    }

    /**
     * Fills both fields from the row's session and closes the list. hideAccountList then sets the
     * down arrow, since the list is open whenever a row can be tapped.
     */
    private class AccountItemListener implements View.OnClickListener {
        private Session session = null;

        AccountItemListener(Session session) {
            this.session = session;
        }

        @Override
        public void onClick(View v) {
            accountEdit.getRightImageView().setBackgroundResource(pickUpRes);// 调整ui
            hideAccountList();// 隐藏当前列表
            accountEdit.getEditText().setText(session.userName);
            pwdEdit.getEditText().setText(session.userPwd);
        }
    }
}
