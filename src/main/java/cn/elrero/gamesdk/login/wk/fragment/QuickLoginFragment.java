/*
 * Shows a quick-login screen that fills an account input from locally stored sessions, lets the
 * player pick or delete a stored account from a drop-down list, and logs in with the chosen
 * session's token. onCreateView inflates the layout once and runs initViews, which resolves
 * resources by name and calls loadLocalSessions. That method calls buildAccountList when more than
 * one session exists. The sessions list, selectedSession and the list views are shared by these
 * steps and by the two inner listeners. Login, and the switch to another login screen, both go
 * through the hosting WKLoginActivity.
 */
package cn.elrero.gamesdk.login.wk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.login.LoginCallback;
import cn.elrero.gamesdk.login.wk.WKLoginActivity;
import cn.yyxx.support.AppUtils;
import cn.yyxx.support.ResUtils;

import java.util.ArrayList;

/**
 * 快速登录界面
 */
public class QuickLoginFragment extends Fragment implements View.OnClickListener {
    // 登录管理界面
    private WKLoginActivity loginActivity;

    // 当前展开或者收缩图片id
    private int packUpImgId, arrowDownImgId;
    // 类型图标
    private int accountTypeImgId; // 普通账号
    private int mobileImgId; // 手机号账号
    private int guestImgId; // 游客账号

    // 所有用户列表
    private ArrayList<Session> sessions;
    // 当前选择的用户
    private Session selectedSession;

    // 输入框
    private EventEditText accountInput;
    // 用户列表容器
    private RelativeLayout accountListLayout;
    // 用户列表滚动容器
    private ScrollView accountScrollView;
    // 用户列表容器
    private LinearLayout accountListContainer;

    // main view
    private LayoutInflater inflater;
    /**
     * Kept across view re-creation so onCreateView inflates and initialises the layout only once
     * per fragment instance.
     */
    private View rootView;

    /**
     * 初始化View
     */
    private void initViews(View mainView) {
        // 匹配图片资源
        packUpImgId = ResUtils.getResId(getActivity(), "qs_wk_pack_up_img", "drawable");
        arrowDownImgId = ResUtils.getResId(getActivity(), "qs_wk_peck_down_img", "drawable");
        accountTypeImgId = ResUtils.getResId(getActivity(), "qs_wk_account_img", "drawable");
        mobileImgId = ResUtils.getResId(getActivity(), "qs_wk_mobile_img", "drawable");
        guestImgId = ResUtils.getResId(getActivity(), "qs_wk_guest_img", "drawable");

        // 版本信息
        TextView tvVersion = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_ver", "id"));
        tvVersion.setText("2.0.0-release1");

        // 标题
        TextView tvTitle = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_title", "id"));
        tvTitle.setText(AppUtils.getAppName(getActivity()));

        // 其他登录方式
        TextView tvOtherLogin = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_tv_other", "id"));
        // onClick identifies the control by its tag, not its view id; 1005 routes to the
        // other-login screen.
        tvOtherLogin.setTag(1005);
        tvOtherLogin.setOnClickListener(this);

        // 编码框-用户名
        accountInput = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_eet_account", "id"));
        // The input's right icon opens and closes the stored-account list.
        accountInput.getRightImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAccountList();
            }
        });
        // Starts as the down arrow because the list layout starts hidden below.
        accountInput.getRightImageView().setBackgroundResource(arrowDownImgId);

        // 按钮-登录
        Button btnLogin = mainView.findViewById(ResUtils.getResId(getActivity(),
                "qs_wk_btn_login", "id"));
        // Tag 10010 makes onClick start quickLogin.
        btnLogin.setTag(10010);
        btnLogin.setOnClickListener(this);

        // 用户列表容器
        accountListLayout = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_rl_account_list", "id"));
        accountScrollView = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_sv_account_list", "id"));
        accountListContainer = mainView.findViewById(ResUtils.getResId(getActivity(), "qs_wk_ll_account_list", "id"));
        
        // 默认隐藏
        accountListLayout.setVisibility(View.GONE);

        // 装载本地用户数据
        loadLocalSessions();
    }

    /**
     * 加载本地用户
     */
    private void loadLocalSessions() {
        // When nothing is stored, the arrow is hidden and sessions stays null, which
        // hideAccountList checks for.
        ArrayList<Session> localSessions = SessionUtils.getInstance().getLocalSessionLimit3();
        if (localSessions == null || localSessions.size() == 0) {
            accountInput.getRightImageView().setVisibility(View.GONE);
            return;
        }
        // Appends to sessions rather than replacing it, so a reload must first set sessions to
        // null, as AccountRemoveListener does; otherwise each stored session would appear twice.
        for (Session session : localSessions) {
            if (sessions == null) {
                sessions = new ArrayList<>();
            }
            sessions.add(session);
        }

        // 默认装载第一个用户进入框
        if (sessions != null && sessions.size() > 0) {
            // The first stored session is preselected, and quickLogin logs in with whatever
            // selectedSession holds.
            Session inSession = sessions.get(0);
            if (inSession != null) {
                accountInput.getEditText().setText(inSession.userName);
                // 保存当前选中用户
                selectedSession = inSession;
                // loginType picks the left icon: 1 uses the account image, 2 the guest image and 3
                // the mobile image; any other value leaves the previous background in place.
                switch (inSession.loginType) {
                    case 1:
                        accountInput.getLeftImageView().setBackgroundResource(accountTypeImgId);
                        break;
                    case 2:
                        accountInput.getLeftImageView().setBackgroundResource(guestImgId);
                        break;
                    case 3:
                        accountInput.getLeftImageView().setBackgroundResource(mobileImgId);
                        break;
                }
                accountInput.getLeftImageView().setVisibility(View.VISIBLE);
            }
            // 多用户时显示向下箭头
            if (sessions.size() > 1) {
                // 创建用户列表
                buildAccountList();
                // 显示向下的箭头
                accountInput.getRightImageView().setVisibility(View.VISIBLE);
            } else {
                // 隐藏向下箭头
                accountInput.getRightImageView().setVisibility(View.GONE);
                // With a single session there is nothing to choose, so the list stays hidden.
                accountListLayout.setVisibility(View.GONE);
            }
        } else {
            accountInput.getRightImageView().setVisibility(View.GONE);
        }
    }

    /**
     * 创建账号列表
     */
    private void buildAccountList() {
        // Clears earlier rows so that a rebuild after a deletion does not stack old and new
        // entries.
        accountListContainer.removeAllViews();
        // Falls back to 100 px per row unless the input has a fixed height.
        int itemHeight = 100; // 单个条目高度
        if (accountInput != null && accountInput.getLayoutParams() != null &&
                accountInput.getLayoutParams().height > 0) {
            itemHeight = accountInput.getLayoutParams().height;
        }

        // Example with the default 100 px rows: three sessions give a 300 px list, and five
        // sessions give (5 - 1) * 100 = 400 px, less than the rows need, so the list scrolls.
        int totalHeight = 0;
        if (sessions != null && sessions.size() > 0) {
            if (sessions.size() < 5) { // 少于 5 个条目
                totalHeight = sessions.size() * itemHeight;
            } else {
                // 5 个及以上条目时，总高度为条目数减一的高度
                totalHeight = (sessions.size() - 1) * itemHeight;
            }
        }

        // Only reached from loadLocalSessions once sessions holds more than one entry, so sessions
        // is not null here.
        for (int i = 0; i < sessions.size(); i++) {
            final Session session = sessions.get(i);

            // 添加分割器
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 2);
            View line = new View(getActivity());
            line.setLayoutParams(lineParams);
            line.setBackgroundColor(Color.parseColor("#4D505050"));
            // A 2 px divider goes before every row except the first, so three sessions yield row,
            // divider, row, divider, row.
            if (accountListContainer.getChildCount() > 0) {
                accountListContainer.addView(line);
            }

            // 添加用户项
            final View itemView = inflater.inflate(ResUtils.getResId(getActivity(),
                    "qs_wk_account_list_item", "layout"), null);

            // 左边图标
            ImageView ivLeft = itemView.findViewById(ResUtils.getResId(getActivity(),
                    "qs_wk_iv_left", "id"));

            // 根据登录类型设置用户类型图标
            switch (session.loginType) {
                case 1:
                    ivLeft.setBackgroundResource(accountTypeImgId);
                    break;
                case 2:
                    ivLeft.setBackgroundResource(guestImgId);
                    break;
                case 3:
                    ivLeft.setBackgroundResource(mobileImgId);
                    break;
            }

            // 用户信息
            TextView tvName = itemView.findViewById(ResUtils.getResId(getActivity(),
                    "qs_wk_iv_name", "id"));
            tvName.setGravity(Gravity.CENTER_VERTICAL);
            tvName.setPadding(15, 0, 0, 0);
            tvName.setText(session.userName);

            // 删除按钮
            ImageView ivRight = itemView.findViewById(ResUtils.getResId(getActivity(),
                    "qs_wk_iv_right", "id"));
            ivRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    accountListContainer.addView(itemView);
                }
            });

            // 选中用户
            itemView.setOnClickListener(new AccountSelectListener(session));
            // 删除用户
            ivRight.setOnClickListener(new AccountRemoveListener(session));

            // 设置高度
            LinearLayout.LayoutParams imageTextParams = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
            // Each row gets itemHeight, the same unit that totalHeight is built from.
            itemView.setLayoutParams(imageTextParams);

            // Adding at getChildCount() appends, which keeps the rows in stored order.
            accountListContainer.addView(itemView, accountListContainer.getChildCount());
        }

        // 设置列表容器高度
        RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, totalHeight);
        // The computed height goes on the scroll view, not on the outer list layout.
        accountScrollView.setLayoutParams(scrollParams);
    }

    /**
     * 快速登录
     */
    private void quickLogin() {
        // 快速登录
        if (selectedSession != null) {
            // Does nothing when no session is selected; otherwise it sends the stored token and
            // login type, and the callback shows msg and closes the activity for any result code.
            loginActivity.loginRequester.loginAuto(getActivity(), selectedSession.loginToken,
                    selectedSession.loginType, new LoginCallback() {
                        @Override
                        public void onResult(int code, String msg) {
                            loginActivity.showLoginTips(msg);
                            // Skips finish once the player has left the screen or it is closing.
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().finish();
                            }
                        }
                    });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (getActivity() instanceof WKLoginActivity) {
            loginActivity = (WKLoginActivity) getActivity();
        }
        // Saved before initViews because buildAccountList inflates rows with it, both at first
        // load and on later reloads from AccountRemoveListener.
        this.inflater = inflater;
        // Reusing rootView keeps the selected session and the built list across view re-creation
        // instead of reloading them.
        if (rootView == null) {
            rootView = inflater.inflate(ResUtils.getResId(getActivity(),
                    "qs_wk_login_quick", "layout"), container, false);
            initViews(rootView);
        }
        return rootView;
    }

    /**
     * 切换账号列表
     */
    public void toggleAccountList() {
        // The visibility of the list layout is the toggle state; the right icon shows the pack-up
        // image while the list is open and the down arrow while it is closed.
        if (accountListLayout.getVisibility() == View.GONE) {
            accountInput.getRightImageView().setBackgroundResource(packUpImgId);
            accountListLayout.setVisibility(View.VISIBLE);
        } else {
            accountInput.getRightImageView().setBackgroundResource(arrowDownImgId);
            accountListLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        // The tags set in initViews select the action: 1005 opens the login-type chooser fragment
        // by name, and 10010 starts quickLogin.
        int type = (int) v.getTag();
        switch (type) {
            case 1005: // 其他登录
                loginActivity.switchFragment("WKChooseLoginTypeFragment");
                break;
            case 10010: // 快速登录
                quickLogin();
                break;
        }
    }

    /**
     * 隐藏账号列表
     */
    public void hideAccountList() {
        // Does nothing when no sessions are loaded or the list is already hidden, so it can be
        // called from any state.
        if (sessions != null && sessions.size() > 0) {
            if (accountListLayout.getVisibility() == View.VISIBLE) {
                accountInput.getRightImageView().setBackgroundResource(arrowDownImgId);
                accountListLayout.setVisibility(View.GONE);
            }
        }
    }

    // 账号选择监听器
    class AccountSelectListener implements View.OnClickListener {
        // 用户数据
        Session session;

        public AccountSelectListener(Session session) {
            this.session = session;
        }

        @Override
        public void onClick(View view) {
            // Selecting a row hides the list, puts the name in the input and makes this session
            // the one quickLogin uses.
            accountInput.getRightImageView().setBackgroundResource(packUpImgId);
            hideAccountList();
            accountInput.getEditText().setText(this.session.userName);
            selectedSession = this.session;

            // 根据登录类型设置用户类型图标
            switch (session.loginType) {
                case 1:
                    accountInput.getLeftImageView().setBackgroundResource(accountTypeImgId);
                    break;
                case 2:
                    accountInput.getLeftImageView().setBackgroundResource(guestImgId);
                    break;
                case 3:
                    accountInput.getLeftImageView().setBackgroundResource(mobileImgId);
                    break;
            }
            accountInput.getLeftImageView().setVisibility(View.VISIBLE);
        }
    }

    // 用户删除监听器
    class AccountRemoveListener implements View.OnClickListener {
        // 用户数据
        public Session session;

        public AccountRemoveListener(Session session) {
            this.session = session;
        }

        /**
         * Deletes by openId, then rebuilds from storage. sessions is nulled because
         * loadLocalSessions appends, and the first remaining session becomes selected again.
         */
        @Override
        public void onClick(View view) {
            // 删除本地用户数据
            SessionUtils.getInstance().removeSession(session.openId);

            // 清空用户列表
            sessions = null;

            // 重新装载本地用户数据
            loadLocalSessions();
        }
    }
}
