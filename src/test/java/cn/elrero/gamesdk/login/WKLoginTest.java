package cn.elrero.gamesdk.login;

import static cn.elrero.gamesdk.login.TestHost.await;
import static cn.elrero.gamesdk.login.TestHost.click;
import static cn.elrero.gamesdk.login.TestHost.input;
import static cn.elrero.gamesdk.login.TestHost.loggedInAndClosed;
import static cn.elrero.gamesdk.login.TestHost.tip;
import static cn.elrero.gamesdk.login.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.elrero.gamesdk.core.entity.SdkBackLoginInfo;
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.core.utils.TimeDownUtils;
import cn.elrero.gamesdk.login.qc.widget.VerifyCodeEditText;
import cn.elrero.gamesdk.login.wk.WKLoginActivity;
import cn.elrero.gamesdk.server.LoginServer;

/** The WK skin, opened through WKLoginActivity.start as a game does. */
@RunWith(RobolectricTestRunner.class)
public class WKLoginTest {
    private LoginServer server;
    /**
     * Receives what the skin reports to the game. On success its msg is JSON that carries userName
     * and, after a registration, isReg.
     */
    private final TestHost.Result game = new TestHost.Result();

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
    }

    /**
     * The lambda is the game's call; TestHost builds the activity from the intent it records.
     */
    private WKLoginActivity open() {
        return TestHost.open(WKLoginActivity.class, g -> WKLoginActivity.start(g, TestHost.CONFIG, game));
    }

    /**
     * The welcome toast has a custom view with the account name in qs_wk_tv_account. Long names
     * are shortened: "wk_first_login" shows as "wk_first..." and "13800000004" as "13800000...",
     * which is eight characters plus "...", while the eight-character "wk_login" shows in full.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        View tips = toast.getView();
        return ((TextView) tips.findViewById(tips.getResources().getIdentifier(
                "qs_wk_tv_account", "id", "cn.elrero.gamesdk.login"))).getText().toString();
    }

    /**
     * Drawable ids to compare with getCreatedFromResId of a view's background, which tells which
     * icon a row shows.
     */
    private int drawable(String name) {
        return org.robolectric.RuntimeEnvironment.getApplication()
                .getResources().getIdentifier(name, "drawable", "cn.elrero.gamesdk.login");
    }

    @Test
    public void startWithoutSessionShowsChooseType() {
        WKLoginActivity activity = open();
        assertEquals("WKChooseLoginTypeFragment", activity.currentTag);
    }

    @Test
    public void sessionOnFirstLoginLogsInAfterHalfASecondShowsNameAndCloses() throws Exception {
        // firstLogin is set again after savedAccount, so the skin sees a first login whatever that
        // registration left. An empty currentTag means no fragment is shown while the half-second
        // delay runs.
        TestHost.savedAccount("wk_first_login", "pw");
        SdkBackLoginInfo.getInstance().firstLogin = true;
        WKLoginActivity activity = open();
        assertEquals("", activity.currentTag);
        TestHost.idleFor(500);
        loggedInAndClosed(activity, game);
        assertEquals("wk_first...", toast());
    }

    @Test
    public void quickLoginListsPicksDeletesAndLogsInWithToken() throws Exception {
        // Two sessions are saved, the account first and the guest last. loginType 2 marks the
        // guest session, so the await ends once the guest login is stored.
        TestHost.savedAccount("wk_account", "pw");
        new LoginRequester(new TestHost.Result()).loginAsGuest(TestHost.loginActivity(), new TestHost.Result());
        await(() -> SessionUtils.getInstance().getLocalLastSession().loginType == 2);
        String guest = SessionUtils.getInstance().getLocalLastSession().userName;
        WKLoginActivity activity = open();
        assertEquals("WKQuickLoginFragment", activity.currentTag);
        EventEditText account = view(activity, "qs_wk_eet_account");
        // The most recent session, the guest, is preselected and shows the guest icon.
        assertEquals(guest, account.getEditText().getText().toString());
        assertEquals(drawable("qs_wk_guest_img"), shadowOf(account.getLeftImageView().getBackground()).getCreatedFromResId());

        account.getRightImageView().performClick();
        LinearLayout rows = view(activity, "qs_wk_ll_account_list");
        // Index 0 is the guest row and index 2 the account row; the positive height shows the
        // second row takes up space.
        assertEquals(3, rows.getChildCount()); // two rows and the line between them
        View second = rows.getChildAt(2);
        assertTrue(second.getLayoutParams().height > 0);
        assertEquals("wk_account", ((TextView) second.findViewById(activity.getResources().getIdentifier(
                "qs_wk_iv_name", "id", activity.getPackageName()))).getText().toString());
        View icon = second.findViewById(activity.getResources().getIdentifier("qs_wk_iv_left", "id", activity.getPackageName()));
        assertEquals(drawable("qs_wk_account_img"), shadowOf(icon.getBackground()).getCreatedFromResId());

        // Deleting the guest row through its right icon removes its session and leaves one. The
        // field switches to the remaining account, and the arrow hides once a single account is
        // left.
        rows.getChildAt(0).findViewById(activity.getResources().getIdentifier(
                "qs_wk_iv_right", "id", activity.getPackageName())).performClick();
        assertEquals(1, SessionUtils.getInstance().getLocalSessionLimit3().size());
        assertEquals("wk_account", account.getEditText().getText().toString());
        assertFalse(account.getRightImageView().isShown());

        // Logs in with the saved session of wk_account; the game's msg names that account.
        click(activity, "qs_wk_btn_login");
        loggedInAndClosed(activity, game);
        assertEquals("wk_account", new JSONObject(game.msg).getString("userName"));
    }

    @Test
    public void otherLoginLeadsToChooseType() throws Exception {
        // A saved account makes the skin open on quick login, whose other-login link leads back to
        // choose type.
        TestHost.savedAccount("wk_other", "pw");
        WKLoginActivity activity = open();
        click(activity, "qs_wk_tv_other");
        assertEquals("WKChooseLoginTypeFragment", activity.currentTag);
    }

    @Test
    public void chooseTypeShowsAppNameOpensScreensServiceAndGuest() throws Exception {
        WKLoginActivity activity = open();
        assertEquals("游戏登录", TestHost.<TextView>view(activity, "qs_wk_tv_title").getText().toString());
        // The customer-service link opens a web page dialog with serviceUrl. Each back tap returns
        // to choose type before the next entry is tried.
        click(activity, "qs_wk_tv_cs");
        assertEquals(TestHost.CONFIG.serviceUrl, TestHost.page());
        click(activity, "qs_wk_ll_account");
        assertEquals("WKAccountLoginFragment", activity.currentTag);
        click(activity, "qs_wk_iv_back");
        click(activity, "qs_wk_ll_mobile");
        assertEquals("WKMobileLoginFragment", activity.currentTag);
        click(activity, "qs_wk_iv_back");
        click(activity, "qs_wk_ll_guest");
        loggedInAndClosed(activity, game);
    }

    @Test
    public void accountLoginWithForgotPasswordPage() throws Exception {
        TestHost.savedAccount("wk_login", "pw");
        // Removing the session makes the skin open on choose type, while the account still exists
        // on the server for the password login.
        SessionUtils.getInstance().removeSession(SessionUtils.getInstance().getLocalLastSession().openId);
        WKLoginActivity activity = open();
        click(activity, "qs_wk_ll_account");
        // The forgot-password page opens as a dialog; the account screen stays current, so its
        // fields can still be filled.
        click(activity, "qs_wk_tv_forget");
        assertEquals(TestHost.CONFIG.forgetPwdUrl, TestHost.page());
        input(activity, "qs_wk_eet_account").setText("wk_login");
        input(activity, "qs_wk_eet_pwd").setText("pw");
        click(activity, "qs_wk_btn_login");
        loggedInAndClosed(activity, game);
        assertEquals("wk_login", toast());
    }

    @Test
    public void registerScreenWithAgreementPageRegistersAndCloses() throws Exception {
        WKLoginActivity activity = open();
        click(activity, "qs_wk_ll_account");
        click(activity, "qs_wk_tv_register");
        assertEquals("WKRegisterFragment", activity.currentTag);
        click(activity, "qs_wk_tv_protocol");
        assertEquals(TestHost.CONFIG.agreementUrl, TestHost.page());
        input(activity, "qs_wk_eet_account").setText("wk_new");
        input(activity, "qs_wk_eet_pwd").setText("pw");
        click(activity, "qs_wk_btn_register");
        loggedInAndClosed(activity, game);
        // isReg 1 in the game's message marks an account that was just registered.
        assertEquals(1, new JSONObject(game.msg).getInt("isReg"));
    }

    @Test
    public void phoneLoginChecksNumberAndCodeCountsDownAndLogsIn() throws Exception {
        WKLoginActivity activity = open();
        click(activity, "qs_wk_ll_mobile");
        VerifyCodeEditText sms = view(activity, "qs_wk_vc_sms");
        // Eleven digits but starting with 2, so the number is refused with a tip.
        input(activity, "qs_wk_eet_phone").setText("23800000000");
        sms.getSendButton().performClick();
        assertEquals("请输入正确的手机号", tip());

        input(activity, "qs_wk_eet_phone").setText("13800000004");
        sms.getSendButton().performClick();
        // The countdown text is set from the server's answer on another thread, so the test waits
        // for "59s". The remaining 59 seconds then pass on the fake clock, and the button is
        // enabled again.
        await(() -> "59s".equals(sms.getSendButton().getText().toString()));
        assertFalse(sms.getSendButton().isEnabled());
        TestHost.idleFor(59000);
        assertTrue(sms.getSendButton().isEnabled());

        click(activity, "qs_wk_btn_login");
        assertEquals("请输入验证码", tip());
        sms.getEditText().setText(server.smsFor("13800000004"));
        click(activity, "qs_wk_btn_login");
        loggedInAndClosed(activity, game);
        assertEquals("13800000...", toast());
        assertNull(server.smsFor("13800000004"));
    }

    @Test
    public void answersAfterThePlayerLeftAreHandled() throws Exception {
        // Three screens are left while their request is being answered: an account login, an SMS
        // send and a phone login. Only the logins report to the game, so calls reach 1 and then 2.
        WKLoginActivity account = open();
        click(account, "qs_wk_ll_account");
        input(account, "qs_wk_eet_account").setText("wk_left");
        input(account, "qs_wk_eet_pwd").setText("pw");
        TestHost.leaveWhileAnswering(server, () -> click(account, "qs_wk_btn_login"));
        await(() -> game.calls == 1);

        WKLoginActivity send = open();
        click(send, "qs_wk_ll_mobile");
        input(send, "qs_wk_eet_phone").setText("13800000007");
        TestHost.leaveWhileAnswering(server,
                () -> TestHost.<VerifyCodeEditText>view(send, "qs_wk_vc_sms").getSendButton().performClick());
        // The countdown still starts although the screen that asked for the code is gone.
        await(() -> TimeDownUtils.isRunning);

        WKLoginActivity login = open();
        click(login, "qs_wk_ll_mobile");
        input(login, "qs_wk_eet_phone").setText("13800000007");
        // The code sent while the second screen was gone is still in the server's inbox, so the
        // third screen logs in with it.
        TestHost.<VerifyCodeEditText>view(login, "qs_wk_vc_sms").getEditText().setText(server.smsFor("13800000007"));
        TestHost.leaveWhileAnswering(server, () -> click(login, "qs_wk_btn_login"));
        await(() -> game.calls == 2);
        assertEquals(0, game.code);
    }
}
