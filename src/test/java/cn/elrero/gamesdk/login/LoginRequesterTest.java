/*
 * Robolectric tests that drive LoginRequester's account, register, guest, phone and auto logins
 * against TestHost's server. They check both callbacks and what SessionUtils saved. game records
 * the callback given to the requester, and screen records the callback passed to each call.
 * Replies come back from a worker thread through the main looper, so each test waits on game.calls
 * before it asserts anything.
 */
package cn.elrero.gamesdk.login;

import static cn.elrero.gamesdk.login.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import cn.elrero.gamesdk.core.entity.ResultInfo;
import cn.elrero.gamesdk.core.entity.Session;
import cn.elrero.gamesdk.core.network.SdkRequest;
import cn.elrero.gamesdk.core.utils.SessionUtils;
import cn.elrero.gamesdk.server.LoginServer;

/** The calls every skin makes, against the login server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginRequesterTest {
    private LoginServer server;
    private Activity activity;
    private final TestHost.Result game = new TestHost.Result();
    private final TestHost.Result screen = new TestHost.Result();
    private LoginRequester requester;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        activity = TestHost.loginActivity();
        // The requester gets only the game callback; the screen callback goes in with each call.
        requester = new LoginRequester(game);
    }

    /**
     * Records the count first, so an earlier reply cannot satisfy this wait.
     */
    private void answered() throws InterruptedException {
        final int before = game.calls;
        await(() -> game.calls > before);
    }

    @Test
    public void accountLoginSavesSessionAndWrongPasswordGivesServerMessage() throws Exception {
        TestHost.savedAccount("alice", "pw1");
        requester.loginWithAccount(activity, "alice", "pw1", screen);
        answered();
        assertEquals(0, game.code);
        assertEquals("alice", new JSONObject(game.msg).getString("userName"));
        assertEquals(0, screen.code);
        // loginType 1 is the account kind described on Session.
        Session session = SessionUtils.getInstance().getLocalLastSession();
        assertEquals(1, session.loginType);
        assertEquals("alice", session.userName);
        assertEquals("pw1", session.userPwd);
        // The saved token must equal the one handed to the game, so the session can later be
        // reused for an auto login.
        assertEquals(new JSONObject(game.msg).getString("loginToken"), session.loginToken);

        requester.loginWithAccount(activity, "alice", "wrong", screen);
        answered();
        // A failed login passes the server's msg unchanged to the game and gives -1 to the screen.
        assertEquals(-1, game.code);
        assertEquals("账号或密码错误", game.msg);
        assertEquals(-1, screen.code);
    }

    @Test
    public void registerLogsInAtOnceAndTakenNameFails() throws Exception {
        requester.register(activity, "bob", "pw2", screen);
        answered();
        assertEquals(0, game.code);
        JSONObject info = new JSONObject(game.msg);
        // isReg 1 marks a registration, and the same call also completes a login and saves a
        // session.
        assertEquals(1, info.getInt("isReg"));
        assertEquals("bob", info.getString("userName"));
        assertEquals("bob", SessionUtils.getInstance().getLocalLastSession().userName);

        requester.register(activity, "bob", "other", screen);
        answered();
        assertEquals(-1, game.code);
        assertEquals("账号已存在", game.msg);
        assertEquals(-1, screen.code);
    }

    @Test
    public void guestLoginSavesGuestSession() throws Exception {
        requester.loginAsGuest(activity, screen);
        answered();
        assertEquals(0, game.code);
        Session session = SessionUtils.getInstance().getLocalLastSession();
        assertEquals(2, session.loginType);
        assertEquals(new JSONObject(game.msg).getString("userName"), session.userName);
        // For a guest, the screen receives the server-assigned name, the same name that was saved.
        assertEquals(session.userName, screen.msg);
    }

    @Test
    public void phoneLoginByTheSentCodeAndWrongCodeFails() throws Exception {
        final ResultInfo[] sent = new ResultInfo[1];
        // Requests the code directly through SdkRequest; the reply arrives on the main looper, so
        // await polls until the lambda has stored it.
        SdkRequest.getInstance().getCaptchaCode(activity, "13800000001", "1", result -> sent[0] = result);
        await(() -> sent[0] != null);
        assertEquals(0, sent[0].code);
        String code = server.smsFor("13800000001");

        // Picks a six-digit code that is certain to differ from the one sent.
        requester.loginWithMobile(activity, "13800000001", "000000".equals(code) ? "111111" : "000000", "1", screen);
        answered();
        assertEquals(-1, game.code);
        assertEquals("验证码错误", game.msg);

        requester.loginWithMobile(activity, "13800000001", code, "1", screen);
        answered();
        assertEquals(0, game.code);
        Session session = SessionUtils.getInstance().getLocalLastSession();
        assertEquals(3, session.loginType);
        // A phone login saves the number as the user name, with loginType 3.
        assertEquals("13800000001", session.userName);
    }

    @Test
    public void autoLoginKeepsTypeNameAndPasswordAndBadTokenFails() throws Exception {
        TestHost.savedAccount("carol", "pw3");
        Session saved = SessionUtils.getInstance().getLocalLastSession();
        // Reuses the saved token and type for the auto login.
        requester.loginAuto(activity, saved.loginToken, saved.loginType, screen);
        answered();
        assertEquals(0, game.code);
        assertEquals("carol", screen.msg);
        // A single entry shows the auto login replaced the saved session for the same openId
        // instead of adding one, and kept the name and password.
        ArrayList<Session> sessions = SessionUtils.getInstance().getLocalSessionLimit3();
        assertEquals(1, sessions.size());
        assertEquals(1, sessions.get(0).loginType);
        assertEquals("carol", sessions.get(0).userName);
        assertEquals("pw3", sessions.get(0).userPwd);

        // An unknown token gives -1 and the server's expired-login message.
        requester.loginAuto(activity, "no-such-token", 1, screen);
        answered();
        assertEquals(-1, game.code);
        assertEquals("登录已失效，请重新登录", game.msg);
    }

    @Test
    public void savedSessionsNewestFirstAtMostThreeRemovableAndKeptAcrossScreens() throws Exception {
        // Four logins in order leave d4 first and d1 last in storage.
        for (String name : new String[]{"d1", "d2", "d3", "d4"}) {
            TestHost.savedAccount(name, "pw");
        }
        // a new login screen reads what the earlier ones saved
        TestHost.loginActivity();
        ArrayList<Session> sessions = SessionUtils.getInstance().getLocalSessionLimit3();
        assertEquals(3, sessions.size());
        assertEquals("d4", sessions.get(0).userName);
        // d2 in third place means d1, the oldest, is cut off by the limit of three.
        assertEquals("d2", sessions.get(2).userName);

        // Removing d4 brings d1 back into third place, which shows it was still stored.
        SessionUtils.getInstance().removeSession(sessions.get(0).openId);
        sessions = SessionUtils.getInstance().getLocalSessionLimit3();
        assertEquals("d3", sessions.get(0).userName);
        assertEquals("d1", sessions.get(2).userName);

        // logging in again moves the account to the front instead of adding a second copy
        requester.loginWithAccount(activity, "d1", "pw", screen);
        answered();
        sessions = SessionUtils.getInstance().getLocalSessionLimit3();
        assertEquals(3, sessions.size());
        assertEquals("d1", sessions.get(0).userName);
        // d1 moved to the front and pushed d3 and d2 down; the list still holds three, so no
        // second copy was added.
        assertEquals("d2", sessions.get(2).userName);
    }

    @Test
    public void noSavedSessionGivesNull() {
        assertNull(SessionUtils.getInstance().getLocalLastSession());
        assertTrue(SessionUtils.getInstance().getLocalSessionLimit3().isEmpty());
    }
}
