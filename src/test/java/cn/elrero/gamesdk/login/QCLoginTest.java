/*
 * Robolectric tests of the QC login screens, opened through QCLoginActivity.start as a game would
 * open them. Views are found and clicked by resource name, and currentTag tells which fragment is
 * showing. The tests cover the auto-login countdown for a saved session, the agreement checkbox
 * gate, and the account, register and phone forms with their empty-field tips. They also cover the
 * saved-account drop-down, the register switch in SdkBridgeImpl.initBean and back navigation.
 * Success is checked through the game callback and the activity finishing.
 */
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.elrero.gamesdk.core.impl.SdkBridgeImpl;
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.login.qc.QCLoginActivity;
import cn.elrero.gamesdk.login.qc.widget.VerifyCodeEditText;
import cn.elrero.gamesdk.server.LoginServer;

/** The QC skin, opened through QCLoginActivity.start as a game does. */
@RunWith(RobolectricTestRunner.class)
public class QCLoginTest {
    private LoginServer server;
    private final TestHost.Result game = new TestHost.Result();

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
    }

    private QCLoginActivity open() {
        // Uses the public start entry point with TestHost.CONFIG, so game is the callback the
        // screens report to.
        return TestHost.open(QCLoginActivity.class, g -> QCLoginActivity.start(g, TestHost.CONFIG, game));
    }

    /**
     * Ticks the agreement checkbox before pressing the button, because the choose-type screen
     * refuses a choice otherwise.
     */
    private QCLoginActivity openAgreed(String button) {
        QCLoginActivity activity = open();
        click(activity, "qs_qc_iv_check");
        click(activity, button);
        return activity;
    }

    @Test
    public void startWithoutSessionShowsChooseType() {
        QCLoginActivity activity = open();
        // With no saved session, the choose-type fragment is the first screen.
        assertEquals("QCChooseLoginTypeFragment", activity.currentTag);
        assertTrue(TestHost.<View>view(activity, "qs_qc_iv_account").isShown());
    }

    @Test
    public void savedSessionCountsDownTwoSecondsThenLogsInAndCloses() throws Exception {
        TestHost.savedAccount("qc_auto", "pw");
        QCLoginActivity activity = open();
        // The countdown starts at two seconds and appears in a dialog, not among the activity's
        // own views.
        assertEquals("(2s)", TestHost.<TextView>dialogView("qs_qc_tv_num").getText().toString());
        TestHost.idleFor(1000);
        // After one second nothing has reached the game yet; the second second triggers the auto
        // login.
        assertEquals(0, game.calls);
        TestHost.idleFor(1000);
        loggedInAndClosed(activity, game);
        // The auto login reports the saved account's name to the game.
        assertEquals("qc_auto", new JSONObject(game.msg).getString("userName"));
    }

    @Test
    public void switchButtonCancelsAutoLoginAndShowsChooseType() throws Exception {
        TestHost.savedAccount("qc_switch", "pw");
        QCLoginActivity activity = open();
        // Switch is pressed before any tick can start the login.
        TestHost.<Button>dialogView("qs_qc_btn_switch").performClick();
        // Idling past the countdown and then sleeping gives any reply from a worker thread time to
        // arrive, so zero game calls shows the login really was cancelled.
        TestHost.idleFor(3000);
        Thread.sleep(200);
        TestHost.idle();
        assertEquals(0, game.calls);
        assertFalse(activity.isFinishing());
        assertEquals("QCChooseLoginTypeFragment", activity.currentTag);
    }

    @Test
    public void chooseTypeWaitsForAgreementAndOpensAgreementPage() throws Exception {
        QCLoginActivity activity = open();
        click(activity, "qs_qc_iv_account");
        // With the agreement unticked, choosing a type only shows a tip and the screen stays where
        // it is.
        assertEquals("请先同意《用户服务协议》", tip());
        assertEquals("QCChooseLoginTypeFragment", activity.currentTag);

        click(activity, "qs_qc_tv_agreement");
        // The agreement link opens the configured page even while the box is unticked.
        assertEquals(TestHost.CONFIG.agreementUrl, TestHost.page());

        // Two clicks tick the box and untick it again, so the guest choice must still be refused.
        click(activity, "qs_qc_iv_check");
        click(activity, "qs_qc_iv_check");
        click(activity, "qs_qc_iv_guest");
        assertEquals("请先同意《用户服务协议》", tip());

        click(activity, "qs_qc_iv_check");
        click(activity, "qs_qc_iv_guest");
        loggedInAndClosed(activity, game);
    }

    @Test
    public void accountScreenWarnsOnEmptyFieldsAndLogsIn() throws Exception {
        // A saved account makes the account form start filled from the latest session.
        TestHost.savedAccount("qc_login", "pw");
        QCLoginActivity activity = open();
        TestHost.<Button>dialogView("qs_qc_btn_switch").performClick();
        click(activity, "qs_qc_iv_check");
        click(activity, "qs_qc_iv_account");
        assertEquals("QCAccountLoginFragment", activity.currentTag);
        // Both fields come from the saved session's name and password.
        assertEquals("qc_login", input(activity, "qs_qc_eet_account").getText().toString());
        assertEquals("pw", input(activity, "qs_qc_eet_pwd").getText().toString());
        TestHost.showPassword(activity, "qs_qc_eet_pwd");

        // Clearing either field is enough to get the empty-field tip.
        input(activity, "qs_qc_eet_pwd").setText("");
        click(activity, "qs_qc_btn_login");
        assertEquals("账号或密码不能为空", tip());

        input(activity, "qs_qc_eet_pwd").setText("pw");
        click(activity, "qs_qc_btn_login");
        loggedInAndClosed(activity, game);
    }

    @Test
    public void accountDropDownPicksAndDeletesSavedAccounts() throws Exception {
        TestHost.savedAccount("qc_one", "pw1");
        // Two saved accounts make the drop-down icon visible.
        TestHost.savedAccount("qc_two", "pw2");
        QCLoginActivity activity = open();
        TestHost.<Button>dialogView("qs_qc_btn_switch").performClick();
        click(activity, "qs_qc_iv_check");
        click(activity, "qs_qc_iv_account");
        EventEditText account = view(activity, "qs_qc_eet_account");
        assertTrue(account.getRightImageView().isShown());
        account.getRightImageView().performClick();
        View list = view(activity, "qs_qc_rl_account_list");
        assertTrue(list.isShown());
        LinearLayout rows = view(activity, "qs_qc_ll_account_list");
        assertEquals(3, rows.getChildCount()); // two rows and the line between them

        // Index 2 is the older saved account, qc_one. Picking it fills both fields and closes the
        // list.
        rows.getChildAt(2).performClick();
        assertFalse(list.isShown());
        assertEquals("qc_one", account.getEditText().getText().toString());
        assertEquals("pw1", input(activity, "qs_qc_eet_pwd").getText().toString());

        account.getRightImageView().performClick();
        // Deleting the first row through its right icon leaves one saved session. With one left,
        // the drop-down icon hides and the list closes.
        rows.getChildAt(0).findViewById(activity.getResources().getIdentifier(
                "qs_qc_iv_right", "id", activity.getPackageName())).performClick();
        assertEquals(1, cn.elrero.gamesdk.core.utils.SessionUtils.getInstance().getLocalSessionLimit3().size());
        assertFalse(account.getRightImageView().isShown());
        assertFalse(list.isShown());
    }

    @Test
    public void accountScreenOpensForgotPasswordAndRegisterOnlyWhenOn() throws Exception {
        // Forgot-password opens the configured page.
        QCLoginActivity activity = openAgreed("qs_qc_iv_account");
        click(activity, "qs_qc_tv_forget");
        assertEquals(TestHost.CONFIG.forgetPwdUrl, TestHost.page());
        click(activity, "qs_qc_ll_register");
        assertEquals("QCRegisterFragment", activity.currentTag);

        // initBean is static, so switching registration off affects every screen opened afterwards
        // in this process.
        SdkBridgeImpl.initBean.isRegLoginOn = 0;
        QCLoginActivity off = openAgreed("qs_qc_iv_account");
        // With the switch at 0, the register entry is not shown.
        assertFalse(TestHost.<View>view(off, "qs_qc_ll_register").isShown());
    }

    @Test
    public void registerScreenWarnsOnEmptyFieldsThenRegistersLogsInAndCloses() throws Exception {
        QCLoginActivity activity = openAgreed("qs_qc_iv_account");
        click(activity, "qs_qc_ll_register");
        TestHost.showPassword(activity, "qs_qc_eet_pwd");
        // Both fields are still empty here, which gives the empty-field tip.
        click(activity, "qs_qc_btn_register");
        assertEquals("账号或密码不能为空", tip());

        input(activity, "qs_qc_eet_account").setText("qc_new");
        input(activity, "qs_qc_eet_pwd").setText("pw");
        click(activity, "qs_qc_btn_register");
        // Registration runs on a network thread, so the test waits for the game callback before
        // checking anything.
        await(() -> game.calls > 0);
        assertEquals(0, game.code);
        assertEquals(1, new JSONObject(game.msg).getInt("isReg"));
        // isFinishing shows the activity closed itself after the successful registration.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneScreenChecksNumberCountsDownAndLogsInByCode() throws Exception {
        QCLoginActivity activity = openAgreed("qs_qc_iv_mobile");
        VerifyCodeEditText sms = view(activity, "qs_qc_vc_sms");
        // A number that is too short, and an 11-digit number starting with 2, both get the same
        // tip and send nothing.
        input(activity, "qs_qc_eet_phone").setText("1380000");
        sms.getSendButton().performClick();
        assertEquals("请输入正确的手机号", tip());
        input(activity, "qs_qc_eet_phone").setText("23800000000");
        sms.getSendButton().performClick();
        assertEquals("请输入正确的手机号", tip());

        input(activity, "qs_qc_eet_phone").setText("13800000002");
        sms.getSendButton().performClick();
        // The wait ends once the button shows 59s, and the button stays disabled while it counts.
        await(() -> "59s".equals(sms.getSendButton().getText().toString()));
        assertFalse(sms.getSendButton().isEnabled());
        assertEquals("验证码已发送", tip());
        // Idling 59 more seconds runs the countdown out, and the button returns to its label,
        // enabled again.
        TestHost.idleFor(59000);
        assertEquals("获取验证码", sms.getSendButton().getText().toString());
        assertTrue(sms.getSendButton().isEnabled());

        click(activity, "qs_qc_btn_login");
        // With a number entered but no code, the login is refused with a tip.
        assertEquals("验证码不能为空", tip());
        // Enters the code the server recorded for this number.
        sms.getEditText().setText(server.smsFor("13800000002"));
        click(activity, "qs_qc_btn_login");
        loggedInAndClosed(activity, game);
    }

    @Test
    public void backWalksScreensBackClearingPhoneAndCollapsingList() throws Exception {
        TestHost.savedAccount("qc_b1", "pw");
        TestHost.savedAccount("qc_b2", "pw");
        QCLoginActivity activity = open();
        TestHost.<Button>dialogView("qs_qc_btn_switch").performClick();
        click(activity, "qs_qc_iv_check");
        click(activity, "qs_qc_iv_mobile");
        input(activity, "qs_qc_eet_phone").setText("13800000003");
        // Return on the phone screen goes back to choose-type.
        click(activity, "qs_qc_iv_return");
        assertEquals("QCChooseLoginTypeFragment", activity.currentTag);

        click(activity, "qs_qc_iv_mobile");
        // Coming back to the phone screen finds the number cleared.
        assertEquals("", input(activity, "qs_qc_eet_phone").getText().toString());
        // Goes back from the phone screen, then opens the account screen and expands the list.
        activity.onBackPressed();
        click(activity, "qs_qc_iv_account");
        TestHost.<EventEditText>view(activity, "qs_qc_eet_account").getRightImageView().performClick();
        View list = view(activity, "qs_qc_rl_account_list");
        assertTrue(list.isShown());
        // Back with the list open still returns to choose-type; idle lets the fragment change
        // finish first.
        activity.onBackPressed();
        TestHost.idle();
        assertEquals("QCChooseLoginTypeFragment", activity.currentTag);
        click(activity, "qs_qc_iv_account");
        // Returning to the account screen finds the list collapsed.
        assertFalse(list.isShown());
    }
}
