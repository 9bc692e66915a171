package cn.elrero.gamesdk.login;

import static cn.elrero.gamesdk.login.TestHost.await;
import static cn.elrero.gamesdk.login.TestHost.click;
import static cn.elrero.gamesdk.login.TestHost.input;
import static cn.elrero.gamesdk.login.TestHost.loggedInAndClosed;
import static cn.elrero.gamesdk.login.TestHost.dialogView;
import static cn.elrero.gamesdk.login.TestHost.tip;
import static cn.elrero.gamesdk.login.TestHost.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.login.y07.Y07LoginActivity;
import cn.elrero.gamesdk.login.y07.widget.VerifyCodeEditText;
import cn.elrero.gamesdk.server.LoginServer;

/** The Y07 skin, opened through Y07LoginActivity.start as a game does. */
@RunWith(RobolectricTestRunner.class)
public class Y07LoginTest {
    private LoginServer server;
    private final TestHost.Result game = new TestHost.Result();

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
    }

    private Y07LoginActivity open() {
        return TestHost.open(Y07LoginActivity.class, g -> Y07LoginActivity.start(g, TestHost.CONFIG, game));
    }

    /**
     * Ticks the agreement box first, since every entry on choose type is blocked without it.
     */
    private Y07LoginActivity openAgreed(String entry) {
        Y07LoginActivity activity = open();
        click(activity, "qs_y07_iv_check");
        click(activity, entry);
        return activity;
    }

    @Test
    public void savedSessionCountsDownThenLogsInAndCloses() throws Exception {
        TestHost.savedAccount("y07_auto", "pw");
        Y07LoginActivity activity = open();
        // The dialog shows the seconds left; idling 2000 ms lets them run out and the login go
        // ahead.
        assertEquals("(2s)", TestHost.<TextView>dialogView("qs_y07_tv_num").getText().toString());
        TestHost.idleFor(2000);
        loggedInAndClosed(activity, game);
        assertEquals("y07_auto", new JSONObject(game.msg).getString("userName"));
    }

    @Test
    public void switchButtonCancelsAutoLoginAndShowsChooseType() throws Exception {
        TestHost.savedAccount("y07_switch", "pw");
        Y07LoginActivity activity = open();
        TestHost.<View>dialogView("qs_y07_btn_switch").performClick();
        // Idling 3000 ms, longer than the two-second countdown, shows that no login fires once the
        // switch button was pressed.
        TestHost.idleFor(3000);
        assertEquals("Y07ChooseLoginTypeFragment", activity.currentTag);
        assertEquals(0, game.calls);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void chooseTypeWaitsForAgreementAndOpensAgreementPage() throws Exception {
        Y07LoginActivity activity = open();
        assertEquals("Y07ChooseLoginTypeFragment", activity.currentTag);
        click(activity, "qs_y07_ll_mobile");
        // Without the agreement the tap only brings a tip, and the screen does not change.
        assertEquals("请先同意《用户服务协议》", tip());
        assertEquals("Y07ChooseLoginTypeFragment", activity.currentTag);
        click(activity, "qs_y07_tv_agreement");
        assertEquals(TestHost.CONFIG.agreementUrl, TestHost.page());
        click(activity, "qs_y07_iv_check");
        click(activity, "qs_y07_ll_guest");
        loggedInAndClosed(activity, game);
    }

    @Test
    public void guestAnswerAfterThePlayerLeftIsHandled() throws Exception {
        Y07LoginActivity activity = open();
        click(activity, "qs_y07_iv_check");
        TestHost.leaveWhileAnswering(server, () -> click(activity, "qs_y07_ll_guest"));
        await(() -> game.calls > 0);
    }

    @Test
    public void accountLoginWithSavedAccountsForgotPageAndRegisterLink() throws Exception {
        // Two accounts are saved, y07_two last, so it is the one preselected. showPassword also
        // asserts that the eye toggle works.
        TestHost.savedAccount("y07_one", "pw1");
        TestHost.savedAccount("y07_two", "pw2");
        Y07LoginActivity activity = open();
        TestHost.<View>dialogView("qs_y07_btn_switch").performClick();
        click(activity, "qs_y07_iv_check");
        click(activity, "qs_y07_ll_account");
        EventEditText account = view(activity, "qs_y07_eet_account");
        assertEquals("y07_two", account.getEditText().getText().toString());
        TestHost.showPassword(activity, "qs_y07_eet_pwd");

        account.getRightImageView().performClick();
        LinearLayout rows = view(activity, "qs_y07_ll_account_list");
        // Two rows with a separator; index 2 is y07_one. Choosing it fills in the password saved
        // with its session and closes the list.
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(2).performClick();
        assertEquals("y07_one", account.getEditText().getText().toString());
        assertEquals("pw1", input(activity, "qs_y07_eet_pwd").getText().toString());
        assertFalse(TestHost.<View>view(activity, "qs_y07_rl_account_list").isShown());

        account.getRightImageView().performClick();
        // Deleting the first row, y07_two, leaves one session and hides the arrow.
        rows.getChildAt(0).findViewById(activity.getResources().getIdentifier(
                "qs_y07_iv_right", "id", activity.getPackageName())).performClick();
        assertEquals(1, SessionUtils.getInstance().getLocalSessionLimit3().size());
        assertFalse(account.getRightImageView().isShown());

        click(activity, "qs_y07_tv_forget");
        assertEquals(TestHost.CONFIG.forgetPwdUrl, TestHost.page());
        click(activity, "qs_y07_ll_register");
        assertEquals("Y07RegisterFragment", activity.currentTag);
        // Returning from register leads back to the account screen, not to choose type.
        click(activity, "qs_y07_iv_return");
        assertEquals("Y07AccountLoginFragment", activity.currentTag);

        // An empty password is refused with a tip before the login goes on.
        input(activity, "qs_y07_eet_pwd").setText("");
        click(activity, "qs_y07_btn_login");
        assertEquals("账号或密码不能为空", tip());
        input(activity, "qs_y07_eet_pwd").setText("pw1");
        click(activity, "qs_y07_btn_login");
        loggedInAndClosed(activity, game);
    }

    @Test
    public void phoneScreenChecksNumberCodeAndPasswordThenLogsInByPhone() throws Exception {
        Y07LoginActivity activity = openAgreed("qs_y07_ll_mobile");
        VerifyCodeEditText sms = view(activity, "qs_y07_vc_sms");
        // Seven digits are refused with a tip.
        input(activity, "qs_y07_eet_phone").setText("1380000");
        sms.getSendButton().performClick();
        assertEquals("请输入正确的手机号", tip());

        input(activity, "qs_y07_eet_phone").setText("13800000005");
        sms.getSendButton().performClick();
        await(() -> "59s".equals(sms.getSendButton().getText().toString()));
        TestHost.idleFor(59000);
        assertTrue(sms.getSendButton().isEnabled());

        // On the phone screen, the register button checks the code before the password, and each
        // empty field brings its own tip. The finished login is saved as loginType 3.
        click(activity, "qs_y07_btn_register");
        assertEquals("验证码不能为空", tip());
        sms.getCodeInput().setText(server.smsFor("13800000005"));
        click(activity, "qs_y07_btn_register");
        assertEquals("密码不能为空", tip());
        input(activity, "qs_y07_eet_pwd").setText("pw");
        click(activity, "qs_y07_btn_register");
        loggedInAndClosed(activity, game);
        assertEquals(3, SessionUtils.getInstance().getLocalLastSession().loginType);
    }

    @Test
    public void backFromPhoneScreenClearsPhoneAndPassword() {
        // Leaving the phone screen clears its fields, so coming back shows them empty.
        Y07LoginActivity activity = openAgreed("qs_y07_ll_mobile");
        input(activity, "qs_y07_eet_phone").setText("13800000006");
        input(activity, "qs_y07_eet_pwd").setText("pw");
        click(activity, "qs_y07_iv_return");
        assertEquals("Y07ChooseLoginTypeFragment", activity.currentTag);
        click(activity, "qs_y07_ll_mobile");
        assertEquals("", input(activity, "qs_y07_eet_phone").getText().toString());
        assertEquals("", input(activity, "qs_y07_eet_pwd").getText().toString());
    }

    @Test
    public void registerScreenWarnsOnEmptyFieldsThenRegistersAndLogsIn() throws Exception {
        Y07LoginActivity activity = openAgreed("qs_y07_ll_account");
        click(activity, "qs_y07_ll_register");
        // With both fields empty, the register screen shows a tip.
        click(activity, "qs_y07_btn_register");
        assertEquals("账号或密码不能为空", tip());
        input(activity, "qs_y07_eet_account").setText("y07_new");
        input(activity, "qs_y07_eet_pwd").setText("pw");
        click(activity, "qs_y07_btn_register");
        loggedInAndClosed(activity, game);
        assertEquals(1, new JSONObject(game.msg).getInt("isReg"));
    }
}
