/*
 * Shared fixtures for the login skin tests. server() resets the SDK's static login state and
 * starts the in-process LoginServer on the port from the app's qs_core_server_url resource. open()
 * imitates a game launching a skin and keeps the controller in shown, which leaveWhileAnswering
 * later tears down. Answers arrive on the server's thread, so await alternates idle with short
 * sleeps. view, input and click look up views in the fragment named by currentTag, while tip, page
 * and dialogView read the latest dialogs through Robolectric shadows.
 */
package cn.elrero.gamesdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cn.elrero.gamesdk.core.entity.ComponentLoginConfig;
import cn.elrero.gamesdk.core.entity.SdkBackLoginInfo;
import cn.elrero.gamesdk.core.impl.SdkBridgeImpl;
import cn.elrero.gamesdk.core.internal.IImplCallback;
import cn.elrero.gamesdk.core.ui.EventEditText;
import cn.elrero.gamesdk.core.utils.TimeDownUtils;
import cn.elrero.gamesdk.server.LoginServer;

/** Shared set-up: the login server's stand-in, a game that opens a skin, waiting for answers. */
public class TestHost {

    /** The game's callback, or a screen's LoginCallback: remembers the last result. */
    public static class Result implements IImplCallback, LoginCallback {
        /**
         * Counts onResult calls; tests wait for it to rise and check it stays 0 when nothing may
         * be reported.
         */
        public int calls;
        public int code;
        public String msg;

        @Override
        public void onResult(int code, String msg) {
            calls++;
            this.code = code;
            this.msg = msg;
        }
    }

    /**
     * Static, so it only ever refers to the screen of the most recent open call, including one
     * from an earlier test.
     */
    private static ActivityController<?> shown;

    /**
     * Tests compare page() with these URLs to tell which link opened which web page.
     */
    public static final ComponentLoginConfig CONFIG = new ComponentLoginConfig();

    static {
        CONFIG.agreementUrl = "https://example.com/agreement";
        CONFIG.forgetPwdUrl = "https://example.com/forget";
        CONFIG.serviceUrl = "https://example.com/service";
    }

    /** Starts the stand-in at the address the app is set to and clears the SDK's static state. */
    public static LoginServer server() throws Exception {
        // These singletons outlive a test in the same process, so each test resets them.
        // Cancelling TimeDownUtils keeps one test's SMS countdown from disabling the send button
        // in the next.
        SdkBackLoginInfo.getInstance().firstLogin = true;
        SdkBackLoginInfo.getInstance().isReg = 0;
        SdkBridgeImpl.initBean.isRegLoginOn = 1;
        TimeDownUtils.cancel();
        String address = RuntimeEnvironment.getApplication().getString(
                RuntimeEnvironment.getApplication().getResources().getIdentifier(
                        "qs_core_server_url", "string", "cn.elrero.gamesdk.login"));
        // LoginServer.start hands back the same instance on every later call, so accounts and
        // codes persist across tests and each test needs its own names.
        return LoginServer.start(new URL(address).getPort());
    }

    /** A game activity calls start; the activity it asked for is created and shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Class<T> screen, Consumer<Activity> start) {
        // A bare Activity plays the game. Robolectric records the activity that start asks for
        // instead of launching it, and getNextStartedActivity takes that intent, so the skin is
        // built with the extras start put in it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shown = controller;
        // Runs posted main-looper work such as fragment transactions, so currentTag is already set
        // when the caller checks it.
        idle();
        return controller.get();
    }

    /** The player leaves the screen last opened, and it is destroyed, before the server answers. */
    public static void leaveWhileAnswering(LoginServer server, Runnable tap) {
        // handle() takes the same monitor before answering, so the request sent by tap waits until
        // the screen has been destroyed and its answer reaches a finished activity. tap must not
        // wait for that answer itself, since it can't come while this lock is held.
        synchronized (server) {
            tap.run();
            shown.pause().stop().destroy();
        }
    }

    /** A login activity for calling LoginRequester as the screens do. */
    public static Activity loginActivity() {
        return Robolectric.buildActivity(BaseLoginActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds (answers come from another thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle plus 10 ms of sleep, about ten seconds, before fail. Idling
        // comes first so that callbacks posted from the network thread run before the condition is
        // checked.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // Advances the paused looper's clock and runs the messages that fall due, so a 59-second
        // countdown ends at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Registers and logs in an account through LoginRequester, which saves its session. */
    public static void savedAccount(String name, String pwd) throws InterruptedException {
        // screen receives the register call's own result, which await waits for. The Result given
        // to the constructor is a separate game callback that nothing checks.
        final Result screen = new Result();
        new LoginRequester(new Result()).register(loginActivity(), name, pwd, screen);
        await(() -> screen.calls > 0);
    }

    /** The message of the latest tips dialog, or null. */
    public static String tip() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no alert was made or the last one is no longer showing, so a test can also
        // assert that no tip appeared.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /** The address shown by the latest web page dialog. */
    public static String page() {
        // Searches the most recently created dialog for its WebView; the shadow reports the last
        // URL loaded into it.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return shadowOf(find(root, android.webkit.WebView.class)).getLastLoadedUrl();
    }

    /**
     * Depth-first and pre-order: the root is tested before its children, the children in index
     * order, the first match wins, and the result is null when nothing matches.
     */
    public static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view of the screen that the activity shows now, by its id name. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V view(BaseLoginActivity activity, String id) {
        idle();
        // Idles first so that pending screen switches commit. Searching only the current
        // fragment's view keeps ids reused by several screens from resolving to another screen's
        // view.
        View root = activity.getSupportFragmentManager().findFragmentByTag(activity.currentTag).getView();
        return (V) root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    /** Taps the eye of a password field: the password shows as plain text. */
    public static void showPassword(BaseLoginActivity activity, String id) {
        EventEditText pwd = view(activity, id);
        // The right image of the field is its eye toggle; after the tap, the input type must be a
        // visible password.
        pwd.getRightImageView().performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                pwd.getEditText().getInputType());
    }

    public static void click(BaseLoginActivity activity, String id) {
        // Idles after the tap so any screen switch or dialog it posts takes effect before the next
        // lookup.
        view(activity, id).performClick();
        idle();
    }

    /** The edit text of an EventEditText of the screen shown now. */
    public static EditText input(BaseLoginActivity activity, String id) {
        return TestHost.<EventEditText>view(activity, id).getEditText();
    }

    /** The game was told of a login and the screen closed. */
    public static void loggedInAndClosed(Activity activity, Result game) throws InterruptedException {
        // A code of 0 means the game was told of a successful login.
        await(() -> game.calls > 0);
        assertEquals(0, game.code);
        assertTrue(activity.isFinishing());
    }

    /** A view of the latest dialog, by its id name. */
    @SuppressWarnings("unchecked")
    public static <V extends View> V dialogView(String id) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Ids are resolved in the login package, where the dialog layouts live.
        return (V) dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id",
                "cn.elrero.gamesdk.login"));
    }
}
