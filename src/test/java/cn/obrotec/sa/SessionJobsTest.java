/*
 * Robolectric tests that drive the session flows through the app's real screens. Each test starts
 * from TestHost.freshStart and opens MainScreen, which must redirect to LoginScreen while no token
 * is held. Each screen is reached by checking the intent the previous one started and launching it
 * with TestHost.startNext. Text is typed into fields and buttons are clicked, and background work
 * is awaited with idleUntil. Results are read from the app's token and current user, from toasts
 * and dialogs, and from the backend itself, either over HTTP or by reflection into its users map.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.UserService;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.ui.ChangePasswordSrceen;
import cn.obrotec.sa.ui.LoginScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.ui.MoreScreen;

import backend.Backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 4 (Session): log in, log out, refused logins, change password, from the app's start against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Before
    public void setUp() throws Exception {
        // Every test begins from this reset, so no test depends on a session left by another.
        TestHost.freshStart();
    }

    @Test
    public void seededUserLogsInAndMainScreenShowsTabs() throws Exception {
        MainScreen main = logIn(openLogin(), "zhangsan", "123456");

        assertNotNull(main);
        assertTrue(App.getToken().length() > 0);
        assertEquals("张三", App.getCurrentUser().getName());
        // The name is checked both in memory and through UserService.load, so the logged-in user
        // must also have been stored.
        assertEquals("张三", UserService.getInstance().load(App.getCurrentUser().getId()).getName());
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab);
        assertEquals(3, tabs.getChildCount());
        ViewGroup frame = (ViewGroup) main.findViewById(R.id.frame_layout_main_screen);
        // Asserting idleUntil's result makes a timeout fail the test instead of letting it
        // continue with an empty frame.
        assertTrue(TestHost.idleUntil(() -> frame.getChildCount() > 0));

        TestHost.freshStart(); // a new process: the stored session opens the tabs without a login
        MainScreen again = Robolectric.buildActivity(MainScreen.class).setup().get();
        // No started activity means the stored token let MainScreen stay open instead of
        // redirecting to the login.
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertEquals("张三", App.getCurrentUser().getName());
        ViewGroup frameAgain = (ViewGroup) again.findViewById(R.id.frame_layout_main_screen);
        assertTrue(TestHost.idleUntil(() -> frameAgain.getChildCount() > 0));
    }

    /** Me tab → 退出登录, confirmed: the session is cleared and every screen closes; the next start asks for a login. */
    @Test
    public void logoutFromMeTabClosesEveryScreen() throws Exception {
        MainScreen main = logIn(openLogin(), "zhangsan", "123456");
        ((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(2).performClick();
        // This wait is not asserted. If the view never appears, the click on the next line throws.
        TestHost.idleUntil(() -> main.findViewById(R.id.text_view_me_screen_logout) != null);
        main.findViewById(R.id.text_view_me_screen_logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出程序吗？", shadowOf(confirm).getMessage().toString());
        // The positive button confirms the logout. The cancel path is not exercised.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(main::isFinishing);

        assertTrue(main.isFinishing());
        assertEquals("", App.getToken());
        assertNull(App.getCurrentUser());
        // openLogin asserts the redirect to LoginScreen, so this call is itself the check that the
        // next start asks for a login.
        openLogin();
    }

    /** Empty fields show the code's messages, a wrong password the server's, no server the code's network message; nothing is stored. */
    @Test
    public void refusedLoginsShowTheirMessageAndStoreNothing() throws Exception {
        LoginScreen login = openLogin();
        // The empty-field checks are asserted without waiting, so their toasts must appear during
        // the click itself.
        submit(login, "", "123456");
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        submit(login, "zhangsan", "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        // The password differs by one character, so the refusal comes from the server and needs a
        // wait.
        submit(login, "zhangsan", "1234567");
        assertTrue(TestHost.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        // The submit button must be usable again after a refusal.
        assertTrue(login.findViewById(R.id.button_login_screen_submit).isEnabled());
        assertEquals("", App.getToken());
        assertNull(App.getCurrentUser());

        // With the backend stopped the request cannot connect, which produces the code's network
        // message rather than a server message.
        TestHost.stopBackend();
        submit(login, "zhangsan", "123456");
        assertTrue(TestHost.idleUntil(() -> "登录失败，请检查网络设置".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", App.getToken());
        assertNull(App.getCurrentUser());
        // Nothing is stored and no screen is started after a failed login.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneIsRefused() throws Exception {
        ChangePasswordSrceen change = openChangePassword(logIn(openLogin(), "zhangsan", "123456"));
        type(change, R.id.edit_text_change_screen_password, "abc1234");
        type(change, R.id.edit_text_change_screen_password_confirm, "abc1234");
        change.findViewById(R.id.button_change_screen_submit).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("密码修改成功", shadowOf(done).getMessage().toString());
        // Confirming the success dialog finishes the screen and clears the session, as the next
        // assertions require.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idleUntil(change::isFinishing);

        assertTrue(change.isFinishing());
        assertEquals("", App.getToken());
        assertNull(App.getCurrentUser());
        LoginScreen login = openLogin();
        // After the change, the old password is refused by the server.
        submit(login, "zhangsan", "123456");
        assertTrue(TestHost.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertNotNull(logIn(login, "zhangsan", "abc1234"));
        assertEquals("张三", App.getCurrentUser().getName());
    }

    /** The checks in their order, each with its message, none reaching the server; then the server's refusal (a token it no longer knows). */
    @Test
    public void changePasswordChecksRefuseBadInput() throws Exception {
        ChangePasswordSrceen change = openChangePassword(logIn(openLogin(), "zhangsan", "123456"));
        // Each row is {password, confirmation, expected toast}, in the order the checks run. The
        // last row is 9 characters long but contains non-ASCII characters, and it still expects
        // the length message.
        String[][] cases = {{"", "abc1234", "请输入密码"}, {"abc1234", "", "请确认密码"},
                {"abc1234", "abc12345", "两次密码输入 不一致"}, {"abc12", "abc12", "密码位数不能少于6位"},
                {"密码abc1234", "密码abc1234", "密码位数不能少于6位"}};
        for (String[] c : cases) {
            type(change, R.id.edit_text_change_screen_password, c[0]);
            type(change, R.id.edit_text_change_screen_password_confirm, c[1]);
            change.findViewById(R.id.button_change_screen_submit).performClick();
            TestHost.idleUntil(() -> true);
            // The message "password/confirmation" identifies the failing row.
            assertEquals(c[0] + "/" + c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // The backend still accepts the original password, which shows that none of the rejected
        // submissions changed it.
        assertEquals(200, backendLogin("zhangsan", "123456"));

        // The change screen stays open across the reset. Its next submission reaches the server
        // with a token the server no longer knows.
        TestHost.freshStart();
        type(change, R.id.edit_text_change_screen_password, "abc1234");
        type(change, R.id.edit_text_change_screen_password_confirm, "abc1234");
        change.findViewById(R.id.button_change_screen_submit).performClick();
        assertTrue(TestHost.idleUntil(() -> "认证已失效，请重新登陆".equals(ShadowToast.getTextOfLatestToast())));
        // No dialog appearing shows the success path was not taken.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Issue 14: the push agent's id for this install goes with the login and into the device record; another install has another. */
    @Test
    public void pushTokenReachesTheBackendAtLoginAndInTheDeviceRecord() throws Exception {
        String first = sentPushToken();
        assertFalse(first.isEmpty());
        // a fresh install: the app's data is cleared
        File prefs = new File(TestHost.app().getDataDir(), "shared_prefs");
        for (String file : prefs.list()) {
            TestHost.app().getSharedPreferences(file.replace(".xml", ""), 0).edit().clear().commit();
        }
        TestHost.freshStart();
        String second = sentPushToken();
        assertFalse(second.isEmpty());
        // A second install must get a different push id from the first.
        assertNotEquals(first, second);
    }

    /** MainScreen with no token asks for LoginScreen; it is started from that intent. */
    private static LoginScreen openLogin() {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // peekNextStartedActivity leaves the intent in place, so startNext can still read it
        // afterwards.
        assertEquals(LoginScreen.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        return TestHost.startNext(main, LoginScreen.class);
    }

    /** Types and submits; on success the fresh MainScreen LoginScreen asks for (a new task) is started. */
    private static MainScreen logIn(LoginScreen login, String name, String password) throws Exception {
        submit(login, name, password);
        TestHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).peekNextStartedActivity();
        // Masking with both flags requires both NEW_TASK and CLEAR_TASK to be set, while any other
        // flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(login.isFinishing());
        MainScreen main = TestHost.startNext(login, MainScreen.class);
        // the phone-task tab's first load ends with the server's tasks stored
        TestHost.idleUntil(() -> !RetouchTaskService.getInstance().listOwn(0, 500).getData().isEmpty());
        return main;
    }

    /** Logs zhangsan in from the app's start; the push token the backend got with the login, checked against its device record. */
    @SuppressWarnings("unchecked")
    private static String sentPushToken() throws Exception {
        logIn(openLogin(), "zhangsan", "123456");
        // The backend's private users map is read by reflection, and user "u1" is taken from it.
        // The JsonObject is read again on each poll, so the device record added later is seen.
        Field users = Backend.class.getDeclaredField("users");
        users.setAccessible(true);
        JsonObject user = ((Map<String, JsonObject>) users.get(TestHost.backend())).get("u1");
        // The device record reaches the backend after the login, hence the wait.
        assertTrue(TestHost.idleUntil(() -> user.has("device")));
        String token = user.get("deviceToken").getAsString();
        // The token sent with the login must equal the token inside the device record.
        assertEquals(token, user.getAsJsonObject("device").get("umengToken").getAsString());
        return token;
    }

    /**
     * Submits without waiting. Callers that expect a server reply wait themselves.
     */
    private static void submit(LoginScreen login, String name, String password) {
        type(login, R.id.edit_text_login_screen_user_name, name);
        type(login, R.id.edit_text_login_screen_password, password);
        login.findViewById(R.id.button_login_screen_submit).performClick();
    }

    /** Me tab → More → 修改密码. */
    private static ChangePasswordSrceen openChangePassword(MainScreen main) throws Exception {
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tab);
        // Child 2 of the tab group is the Me tab.
        tabs.getChildAt(2).performClick();
        TestHost.idleUntil(() -> main.findViewById(R.id.text_view_me_fragment_more) != null);
        main.findViewById(R.id.text_view_me_fragment_more).performClick();
        MoreScreen more = TestHost.startNext(main, MoreScreen.class);
        more.findViewById(R.id.text_view_more_screen_changepassword).performClick();
        return TestHost.startNext(more, ChangePasswordSrceen.class);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Status of a login the backend is asked for directly: what it holds, not what the app shows. */
    private static int backendLogin(String name, String password) throws Exception {
        // Name and password are inserted into the JSON body without escaping, so they must not
        // contain quotes or backslashes.
        HttpURLConnection conn = (HttpURLConnection) new URL(TestHost.baseUrl() + "/ass/login").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("{\"email\":\"" + name + "\",\"password\":\"" + password + "\"}").getBytes("UTF-8"));
        }
        // getResponseCode completes the request and returns its status, and 200 marks an accepted
        // login.
        return conn.getResponseCode();
    }
}
