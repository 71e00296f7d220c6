/*
 * Drives MainScreen under Robolectric against the backend at TestHost.baseUrl(). Each test checks
 * what a tab lists and how the screen reacts to taps, broadcasts, result codes and failed syncs.
 * Most tests begin with open(), which resets state, logs in as zhangsan and builds MainScreen.
 * They then poll with TestHost.idleUntil until lists read back from the adapters reach the
 * expected content. backend() changes server data directly under the current token, and a
 * broadcast, result code or refresh makes the screen sync again. Row helpers ask the adapter for
 * fresh views, while shownNames reads only views the ListView has laid out, so it needs frame()
 * first.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.base.QiniuRemoteService;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.ui.CustomerCreateModeScreen;
import cn.obrotec.sa.ui.LoginScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.ui.MoreScreen;
import cn.obrotec.sa.ui.adapter.ArriveTaskListAdapter;
import cn.obrotec.sa.ui.adapter.RetouchTaskListAdapter;
import cn.obrotec.sa.ui.fragment.RetouchTaskListFragment;
import cn.obrotec.sa.ui.view.SideBar;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs (issue 5): start, task lists, customer lists, the Me tab, log out, exit, refreshes. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Kept so a test can deliver new intents to the running activity. It is set by openMain and by
     * tests that build MainScreen themselves.
     */
    private ActivityController<MainScreen> controller;
    /**
     * The activity under test. Most helpers look views up in it, so it must be set before they are
     * called.
     */
    private MainScreen main;

    // ---- jobs ----

    /** J01/J02: with no token the start asks for a login; after it MainScreen shows the task tab with the due phone tasks. */
    @Test
    public void startAsksForLoginThenShowsTheTaskTab() throws Exception {
        // Building MainScreen with no token must make it start LoginScreen, which startNext then
        // expects.
        TestHost.freshStart();
        MainScreen first = Robolectric.buildActivity(MainScreen.class).setup().get();
        final LoginScreen login = TestHost.startNext(first, LoginScreen.class);
        assertNotNull(login);
        ((EditText) login.findViewById(R.id.edit_text_login_screen_user_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.edit_text_login_screen_password)).setText("123456");
        login.findViewById(R.id.button_login_screen_submit).performClick();
        // The login answers asynchronously. The test waits until the login screen has started its
        // next activity before taking it.
        assertTrue(TestHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        main = TestHost.startNext(login, MainScreen.class);
        // Only 4 of the 6 stored phone tasks are due by today, so a list of 4 means the sync and
        // the filtering have both run.
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_retouch_task_list_fragment).size() == 4));
        assertTrue(((RadioButton) main.findViewById(R.id.radio_button_main_screen_task)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_button_task_fragment_retouch)).isChecked());
        // due by today, oldest first; the tasks after today are kept but not listed
        assertEquals(Arrays.asList("周杰", "王强", "冯雪", "孙伟"), rows(R.id.list_view_retouch_task_list_fragment,
                R.id.text_view_retouch_task_list_item_name));
        assertEquals("4", text(R.id.text_view_retouch_task_fragment_count));
        // The local table holds all 6 tasks, the future ones included, even though only 4 are
        // listed.
        assertEquals(6, App.getDaoSession().getRetouchTaskDao().count());
    }

    /** J27: more than 50 phone tasks come in pages of 50 and all reach the local DB; the badge counts those due. */
    @Test
    public void phoneTasksComeInPagesOfFifty() throws Exception {
        TestHost.freshStart();
        TestHost.login("zhangsan", "123456");
        // Each task is set i days ahead, so none is due. The total grows from 6 to 61, past one
        // page of 50, while the due count stays 4.
        for (int i = 1; i <= 55; i++) {
            JsonObject h = new JsonObject();
            h.addProperty("customerId", "c110");
            h.addProperty("reason", "去电");
            h.addProperty("description", "约第" + i + "次回访");
            h.addProperty("retouchOn", System.currentTimeMillis() + i * 86400000L);
            backend("POST", "/ass/history/add", h);
        }
        // The server's total is confirmed before the app opens, so a later count of 61 in the
        // local table means the second page was fetched too.
        assertEquals(61, backend("GET", "/ass/retouchtasks?start=1&limit=50", null).get("totalCount").getAsInt());
        openMain();
        assertTrue(TestHost.idleUntil(() -> App.getDaoSession().getRetouchTaskDao().count() == 61));
        assertEquals(4, rows(R.id.list_view_retouch_task_list_fragment, R.id.text_view_retouch_task_list_item_name).size());
        assertEquals("4", text(R.id.text_view_retouch_task_fragment_count));
    }

    /** J27: "今天" scrolls the phone-task list to today's first task. */
    @Test
    @Config(qualifiers = "w320dp-h300dp")
    public void todayJumpsToTodaysTask() throws Exception {
        open();
        ListView list = (ListView) main.findViewById(R.id.list_view_retouch_task_list_fragment);
        list.setSelection(0);
        // frame() advances the clock so the ListView lays out the rows for the new selection
        // before shownNames reads them.
        frame();
        assertFalse(shownNames(list, R.id.text_view_retouch_task_list_item_name).contains("孙伟"));
        main.findViewById(R.id.text_view_retouch_task_list_fragment_today).performClick();
        frame();
        assertEquals("孙伟", shownNames(list, R.id.text_view_retouch_task_list_item_name).get(0));
    }

    /** J29: cancelling a due task with a reason sends it, stores it as 审核中 and shows 审批中 in its row. */
    @Test
    public void cancelTaskWithReason() throws Exception {
        open();
        AlertDialog dialog = openCancelDialog("王强");
        ((EditText) dialog.findViewById(R.id.edit_text_common_input_dialog_content)).setText("客户已在外地续保");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The status changes only after the server answers, so the test polls the local table
        // rather than checking once.
        assertTrue(TestHost.idleUntil(() -> "审核中".equals(localTask("王强").getStatus())));
        assertFalse(dialog.isShowing());
        assertEquals("审核中", backendTask("王强").get("status").getAsString());
        // row() builds the view anew from the adapter, so it reflects the task's updated status
        // and not a view drawn earlier.
        View row = row(R.id.list_view_retouch_task_list_fragment, R.id.text_view_retouch_task_list_item_name, "王强");
        assertEquals("审批中", ((TextView) row.findViewById(R.id.text_view_retouch_task_list_item_status)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.image_button_retouch_task_list_item_cancel).getVisibility());
    }

    /** J28: the shop-visit sub-tab lists the visit tasks, latest first, with a badge of those due by today. */
    @Test
    public void shopVisitTaskList() throws Exception {
        open();
        main.findViewById(R.id.radio_button_task_fragment_arrive).performClick();
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_arrive_task_list_fragment).size() == 3));
        assertEquals(Arrays.asList("郑浩", "刘芳", "孙伟"), rows(R.id.list_view_arrive_task_list_fragment,
                R.id.text_view_arrive_task_list_item_name));
        // Two of the three visit tasks are due by today. The phone-task badge is hidden while the
        // visit sub-tab is chosen.
        assertEquals("2", text(R.id.text_view_arrive_task_fragment_count));
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_view_arrive_task_fragment_count).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.text_view_retouch_task_fragment_count).getVisibility());
    }

    /** J12: every status of the pop-up (the four fixed and the server's track statuses) lists its customers. */
    @Test
    public void customersByStatus() throws Exception {
        openCustomers();
        // the pop-up takes the server's statuses once their query has come back, as a user opens it
        Object tab = TestHost.field(main, "customerFragment");
        // The pop-up window object is read by reflection. Its existence marks that the server's
        // status query has returned and the labels are filled in.
        assertTrue(TestHost.idleUntil(() -> TestHost.field(tab, "listPopupWindowGroupsCustomer") != null));
        List<String> labels = new ArrayList<>();
        ListView pop = popup(R.id.linear_layout_customer_fragment_cusotmer_status);
        for (int i = 0; i < pop.getAdapter().getCount(); i++) {
            labels.add(pop.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("到期", "意向成交", "已续保", "已战败", "未联系", "首次联系", "犹豫中", "无人接听", "已报价"),
                labels);
        for (int i = labels.size() - 1; i >= 0; i--) {
            final String label = labels.get(i);
            // 到期 lists all 8 customers, while each track status matches exactly one of them.
            final int count = i == 0 ? 8 : 1;
            if (i < labels.size() - 1) {
                pop = popup(R.id.linear_layout_customer_fragment_cusotmer_status);
            }
            pop.performItemClick(null, i, i);
            // For a one-customer status, the listed customer's latest track state must also equal
            // the label. Otherwise the one-row list left by the previous filter would pass too
            // soon.
            assertTrue(label, TestHost.idleUntil(() -> customers().size() == count
                    && (count == 8 || label.equals(customers().get(0).getLatestTrackState()))));
            // settle() lets the sync for this filter finish before the next choice is made.
            settle();
            if (count == 1) {
                assertEquals(label, status(customerRows().get(0)));
            }
            assertEquals(label, text(R.id.text_view_customer_fragment_cusotmer_status));
            // The count shown beside the filter equals the number of customers listed: 8 for 到期, 1
            // otherwise.
            assertEquals(count + "", text(R.id.text_view_customer_fragment_customer_count_expire));
        }
    }

    /** J12: the month pop-up lists the customers whose policy expires this month, next month or the month after. */
    @Test
    public void customersByMonth() throws Exception {
        openCustomers();
        String[][] expected = {
            {"本月", "王强", "刘芳", "陈明", "赵丽", "孙伟", "周杰", "黄磊", "杨帆"},
            {"下月", "吴敏", "郑浩", "冯雪"},
            {"两月后", "何军", "许静", "马超"}};
        // Goes from 两月后 back to 本月. Names are compared as sets, so only membership is checked, not
        // order.
        for (int i = 2; i >= 0; i--) {
            // subList(1, …) drops column 0, which holds the label the pop-up should show.
            final HashSet<String> names = new HashSet<>(Arrays.asList(expected[i]).subList(1, expected[i].length));
            popup(R.id.linear_layout_customer_fragment_time_scop).performItemClick(null, i, i);
            assertTrue(TestHost.idleUntil(() -> new HashSet<>(items(R.id.list_view_customer_list_fragment)).equals(names)));
            settle();
            assertEquals(expected[i][0], text(R.id.text_view_customer_fragment_time_scop));
        }
    }

    /** J13: sorted by card date (newest first) at the start; "按字母" sorts by letter with headers, and the letter bar jumps to a letter. */
    @Test
    public void sortByLetterAndJumpWithTheLetterBar() throws Exception {
        openCustomers();
        // The starting order is by card date, newest first, and the letter bar stays hidden in
        // this order.
        assertEquals(Arrays.asList("孙伟", "周杰", "陈明", "黄磊", "杨帆", "赵丽", "刘芳", "王强"), names(customerRows()));
        SideBar bar = (SideBar) main.findViewById(R.id.side_bar_customer_list_fragment);
        assertEquals(View.GONE, bar.getVisibility());
        main.findViewById(R.id.text_view_customer_list_fragment_sort).performClick();
        assertTrue(TestHost.idleUntil(() -> "陈明".equals(items(R.id.list_view_customer_list_fragment).get(0))));
        assertEquals(Arrays.asList("陈明", "黄磊", "刘芳", "孙伟", "王强", "杨帆", "周杰", "赵丽"), names(customerRows()));
        assertEquals("按建卡时间", text(R.id.text_view_customer_list_fragment_sort));
        // Row 5, 杨帆, begins the Y group and so shows its letter. Row 7, 赵丽, follows 周杰 under Z, so
        // its letter header is gone.
        assertEquals("Y", ((TextView) customerRows().get(5).findViewById(R.id.text_view_customer_expired_list_item_letter))
                .getText().toString());
        assertEquals(View.GONE, customerRows().get(7).findViewById(R.id.text_view_customer_expired_list_item_letter)
                .getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Lays the screen out so bar.getHeight() is no longer zero before a touch point is
        // computed from it.
        frame();
        // Aims at the middle of the letter's band on the bar. For example, with 27 letters on a
        // 270-pixel bar, the letter at index 3 gives (3 + 0.5) × 270 / 27 = 35.
        float y = (SideBar.LETTERS.indexOf("W") + 0.5f) * bar.getHeight() / SideBar.LETTERS.size();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("W", text(R.id.text_view_customer_list_fragment_letter));
        frame();
        ListView list = (ListView) main.findViewById(R.id.list_view_customer_list_fragment);
        assertEquals("王强", shownNames(list, R.id.text_view_customer_expired_list_item_name).get(0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
        // Lifting the finger hides the large letter shown while the bar is pressed.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.text_view_customer_list_fragment_letter).getVisibility());
    }

    /** Issue 21: after a sync has brought a new name to the letter list, the letter bar jumps by that list. */
    @Test
    public void letterBarJumpsByTheListTheSyncBrought() throws Exception {
        openCustomers();
        main.findViewById(R.id.text_view_customer_list_fragment_sort).performClick();
        assertTrue(TestHost.idleUntil(() -> "陈明".equals(items(R.id.list_view_customer_list_fragment).get(0))));
        JsonObject c = new JsonObject();
        c.addProperty("name", "艾强");
        // Renames customer c101 on the server to a name that sorts first. This shifts every later
        // row down by one in the letter order.
        backend("POST", "/ass/customer/update/c101", c);
        // The refresh broadcast makes MainScreen sync again. The test waits for the new name at
        // the top before touching the bar.
        main.sendBroadcast(new Intent(MainScreen.MAIN_SCREEN_ACTION_UI_REFRESH));
        assertTrue(TestHost.idleUntil(() -> "艾强".equals(items(R.id.list_view_customer_list_fragment).get(0))));
        frame();
        SideBar bar = (SideBar) main.findViewById(R.id.side_bar_customer_list_fragment);
        // Jumping to S lands on 孙伟 only if the bar uses the positions of the list the sync
        // brought, not those from before it.
        float y = (SideBar.LETTERS.indexOf("S") + 0.5f) * bar.getHeight() / SideBar.LETTERS.size();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        frame();
        assertEquals("孙伟", shownNames((ListView) main.findViewById(R.id.list_view_customer_list_fragment),
                R.id.text_view_customer_expired_list_item_name).get(0));
    }

    /** J30: the Me tab shows the user's name, company and avatar (the uploaded picture, from its URL). */
    @Test
    public void meTabShowsTheProfile() throws Exception {
        TestHost.freshStart();
        TestHost.login("zhangsan", "123456");
        // an avatar uploaded as AvatarScreen does becomes the profile image of the next login
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final boolean[] uploaded = {false};
        // Only onSuccess is overridden; the flag it sets is what the test waits for.
        QiniuRemoteService.getInstance().uploadAvatar(png, new AsyncCallBack<Response<String>>() {
            @Override
            public void onSuccess(Response<String> response) {
                uploaded[0] = true;
            }
        });
        assertTrue(TestHost.idleUntil(() -> uploaded[0]));
        // Logging out and in again makes the app fetch the profile anew, which now carries the
        // uploaded picture's URL.
        App.logout(false);
        TestHost.login("zhangsan", "123456");
        assertTrue(App.getCurrentUser().getImage().startsWith(TestHost.baseUrl() + "/files/"));
        openMain();
        tab(2);
        assertEquals("张三", text(R.id.text_view_me_fragment_user_name));
        assertEquals("恒通大众4S店", text(R.id.text_view_me_fragment_company_name));
        final ImageView avatar = (ImageView) main.findViewById(R.id.image_view_me_fragment_avatar);
        // Picasso hands its results over in batches after 200 ms of the (paused) clock
        assertTrue(TestHost.idleUntil(() -> frame() && avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30));
    }

    /** J03: 退出登录 asks first; confirmed, every screen closes and the next start asks for a login. */
    @Test
    public void logOutClosesEveryScreen() throws Exception {
        open();
        tab(2);
        main.findViewById(R.id.text_view_me_fragment_more).performClick();
        MoreScreen more = TestHost.startNext(main, MoreScreen.class);
        // The logout view is looked up in main while MoreScreen is open. Both screens must then be
        // finishing after the confirmation.
        main.findViewById(R.id.text_view_me_screen_logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出程序吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm button before the finishing state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertTrue(more.isFinishing());
        // After logout the token is the empty string and no current user is left.
        assertEquals("", App.getToken());
        assertNull(App.getCurrentUser());
        MainScreen next = Robolectric.buildActivity(MainScreen.class).setup().get();
        // A new MainScreen started with no token goes straight to LoginScreen.
        assertEquals(LoginScreen.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    /** J05: back once warns; a second back within 2 s goes home and ends the process. */
    @Test
    public void doubleBackExits() throws Exception {
        open();
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // More than 2 s pass, so the next back press again counts as the first one and only warns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // Clearing the started activities makes the next assertion see only what the following
        // back press starts.
        shadowOf(main).clearNextStartedActivities();
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());
        final int[] exit = {-1};
        // checkPermission allows everything, including removing this manager later. checkExit
        // records the status and throws, so System.exit does not stop the test's JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            // This third press falls within 2 s of the second, so it should go home and call
            // System.exit.
            main.onBackPressed();
        } catch (SecurityException e) {
            // System.exit was called
        } finally {
            // Removing the manager in finally keeps it from affecting later tests, whether or not
            // exit was called.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** J07: the refresh broadcast, and a child screen's result code 5, sync the task and customer lists again. */
    @Test
    public void broadcastAndResultFiveRefreshTheLists() throws Exception {
        openCustomers();
        tab(0);
        // Adds a task due now for c107 and renames c101. Both appear only after the broadcast
        // makes the screen sync.
        JsonObject h = new JsonObject();
        h.addProperty("customerId", "c107");
        h.addProperty("reason", "去电");
        h.addProperty("description", "今天再联系");
        h.addProperty("retouchOn", System.currentTimeMillis());
        backend("POST", "/ass/history/add", h);
        JsonObject c = new JsonObject();
        c.addProperty("name", "王强国");
        backend("POST", "/ass/customer/update/c101", c);
        main.sendBroadcast(new Intent(MainScreen.MAIN_SCREEN_ACTION_UI_REFRESH));
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_retouch_task_list_fragment).contains("吴敏")));
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_customer_list_fragment).contains("王强国")));

        // Reuses the body with customer c110 and the same due time. This task can only appear
        // through the result code below.
        h.addProperty("customerId", "c110");
        backend("POST", "/ass/history/add", h);
        main.findViewById(R.id.image_button_main_screen_add).performClick();
        Intent child = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerCreateModeScreen.class.getName(), child.getComponent().getClassName());
        // Delivers result code 5 as if CreateModeScreen had finished. onActivityResult should then
        // sync the lists again.
        shadowOf(main).receiveResult(child, MainScreen.RESULT_CODE_SYNC_CUSTOMER_AND_TASK, null);
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_retouch_task_list_fragment).contains("何军")));
    }

    /** J06: a notification's intent brings the task tab forward on its sub-tab. */
    @Test
    public void notificationOpensItsTaskSubTab() throws Exception {
        open();
        tab(1);
        // The intent goes to the running activity while the customer tab is in front. It must
        // bring back the task tab on the visit sub-tab.
        controller.newIntent(new Intent(main, MainScreen.class).setAction("action_notify_arrive"));
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_arrive_task_list_fragment).size() == 3));
        assertTrue(((RadioButton) main.findViewById(R.id.radio_button_main_screen_task)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_button_task_fragment_arrive)).isChecked());
        assertTrue(main.findViewById(R.id.list_view_arrive_task_list_fragment).isShown());
        controller.newIntent(new Intent(main, MainScreen.class).setAction("action_notify_retouch"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) main.findViewById(R.id.radio_button_task_fragment_retouch)).isChecked());
        assertTrue(TestHost.idleUntil(() -> main.findViewById(R.id.list_view_retouch_task_list_fragment).isShown()));
    }

    // ---- the rules the lists rest on ----

    /** Cancelling: an empty reason is refused and the dialog stays; a refused request keeps the task; tasks under audit or rejected have no cancel button. */
    @Test
    public void cancelRules() throws Exception {
        open();
        View audit = row(R.id.list_view_retouch_task_list_fragment, R.id.text_view_retouch_task_list_item_name, "周杰");
        assertEquals("审批中", ((TextView) audit.findViewById(R.id.text_view_retouch_task_list_item_status)).getText().toString());
        assertEquals(View.GONE, audit.findViewById(R.id.image_button_retouch_task_list_item_cancel).getVisibility());
        View rejected = row(R.id.list_view_retouch_task_list_fragment, R.id.text_view_retouch_task_list_item_name, "冯雪");
        assertEquals("已驳回", ((TextView) rejected.findViewById(R.id.text_view_retouch_task_list_item_status)).getText().toString());
        assertEquals(View.GONE, rejected.findViewById(R.id.image_button_retouch_task_list_item_cancel).getVisibility());

        AlertDialog dialog = openCancelDialog("孙伟");
        // With an empty reason the request is refused locally: a toast appears and the dialog
        // stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请填写申请原因！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        String token = App.getToken();
        // The fake token makes the server refuse the cancel request. The real token is put back
        // right after the toast, so later checks can reach the backend.
        App.setToken("expired");
        ((EditText) dialog.findViewById(R.id.edit_text_common_input_dialog_content)).setText("重复任务");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.idleUntil(() -> "认证已失效，请重新登陆".equals(ShadowToast.getTextOfLatestToast())));
        App.setToken(token);
        // The refused request changes nothing, neither in the local table nor on the server.
        assertEquals("待回访", localTask("孙伟").getStatus());
        assertEquals("待回访", backendTask("孙伟").get("status").getAsString());
    }

    /** The labels of a phone task's source: 导入 and 自建 in the main colour, the others a countdown to the expiry. */
    @Test
    public void taskSourceLabels() throws Exception {
        open();
        // This local int named main hides the field only inside this method. row() still reads the
        // activity field.
        int main = RuntimeEnvironment.getApplication().getResources().getColor(R.color.main);
        TextView imported = (TextView) row(R.id.list_view_retouch_task_list_fragment,
                R.id.text_view_retouch_task_list_item_name, "周杰").findViewById(R.id.text_view_retouch_task_list_item_tips);
        assertEquals("导入", imported.getText().toString());
        assertEquals(main, imported.getCurrentTextColor());
        TextView own = (TextView) row(R.id.list_view_retouch_task_list_fragment,
                R.id.text_view_retouch_task_list_item_name, "孙伟").findViewById(R.id.text_view_retouch_task_list_item_tips);
        assertEquals("自建", own.getText().toString());
        assertEquals(main, own.getCurrentTextColor());
        TextView expire = (TextView) row(R.id.list_view_retouch_task_list_fragment,
                R.id.text_view_retouch_task_list_item_name, "王强").findViewById(R.id.text_view_retouch_task_list_item_tips);
        // A task that is neither imported nor self-created shows the countdown text instead of a
        // source label.
        assertEquals("距到期60、30、7天致电", expire.getText().toString());
    }

    /** Issue 15: a recycled phone-task row shows no car for a customer without one, and the plate again for the next with a car. */
    @Test
    public void recycledTaskRowsShowEachCustomersOwnCar() throws Exception {
        TestHost.freshStart();
        TestHost.login("zhangsan", "123456");
        JsonObject customer = new JsonObject();
        customer.addProperty("name", "赵六");
        customer.addProperty("phone", "13700000006");
        customer.addProperty("sex", "男");
        JsonObject h = new JsonObject();
        // The customer is created without any car. Its new id, taken from the answer, links the
        // due task to it.
        h.addProperty("customerId", backend("POST", "/ass/acard/add", customer).get("id").getAsString());
        h.addProperty("reason", "去电");
        h.addProperty("retouchOn", System.currentTimeMillis());
        backend("POST", "/ass/history/add", h);
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        main = controller.get();
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_retouch_task_list_fragment).contains("赵六")));
        ListView list = (ListView) main.findViewById(R.id.list_view_retouch_task_list_fragment);
        // The header wrapper is removed, so adapter positions match the indexes in names.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((RetouchTask) adapter.getItem(i)).getCustomer().getName());
        }
        // one row view passed on from customer to customer, as the list does when it scrolls
        View row = adapter.getView(names.indexOf("周杰"), null, list);
        assertEquals("朗逸", ((TextView) row.findViewById(R.id.text_view_retouch_task_list_item_car_name)).getText().toString());
        row = adapter.getView(names.indexOf("赵六"), row, list);
        // A customer without a car gets an empty car name and a hidden plate field.
        assertEquals("", ((TextView) row.findViewById(R.id.text_view_retouch_task_list_item_car_name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.text_view_retouch_task_list_item_car_type).getVisibility());
        row = adapter.getView(names.indexOf("王强"), row, list);
        TextView plate = (TextView) row.findViewById(R.id.text_view_retouch_task_list_item_car_type);
        assertEquals(View.VISIBLE, plate.getVisibility());
        assertEquals("京A10101", plate.getText().toString());
        assertEquals("速腾", ((TextView) row.findViewById(R.id.text_view_retouch_task_list_item_car_name)).getText().toString());
    }

    /** Issue 23: one phone-task row passed on from task to task shows each one's own source tip, and dashes for a task
     * without customer (or date), whose call button says there is no number; with no task, today is the top. */
    @Test
    public void recycledPhoneTaskRowsShowEachTasksOwn() throws Exception {
        TestHost.freshStart();
        // With no tasks at all, the today position is 0.
        assertEquals(0, new RetouchTaskListAdapter(TestHost.app(), new ArrayList<RetouchTask>()).getTodayPosition());
        // full has a customer with a car and the import source, plain has a customer with no car,
        // and bare has no customer and no date.
        RetouchTask full = new RetouchTask(), plain = new RetouchTask(), bare = new RetouchTask();
        full.setCustomer(customer("周杰", "[\"大众\",\"朗逸\"]"));
        full.setSource("import");
        plain.setCustomer(customer("赵六", null));
        bare.setId("t0");
        bare.setHistoryCount(2);
        // Only bare is stored in the local task table; full and plain exist only in memory.
        App.getDaoSession().getRetouchTaskDao().insert(bare);
        for (RetouchTask t : Arrays.asList(full, plain, bare)) {
            t.setStatus("待回访");
            t.setScheduleDate(t == bare ? null : new Date());
        }
        RetouchTaskListAdapter adapter = new RetouchTaskListAdapter(TestHost.app(), Arrays.asList(full, plain, bare));
        // full's row is reused for plain, which has no source, so the source tip must be hidden.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.GONE, row.findViewById(R.id.text_view_retouch_task_list_item_tips).getVisibility());
        // Going back to full must show the tip again on the same view.
        row = adapter.getView(0, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_view_retouch_task_list_item_tips).getVisibility());
        // The row passes 0 → 1 → 2. bare, with no customer, shows dashes in the level and plate
        // fields instead of values left over from earlier rows.
        row = adapter.getView(2, adapter.getView(1, row, null), null);
        for (int id : new int[]{R.id.text_view_retouch_task_list_item_customer_level, R.id.text_view_retouch_task_list_item_car_type}) {
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
            assertEquals("-", text(row, id));
        }
        // This time bare's row comes straight from full's, which had a car name, and that name
        // must be cleared.
        row = adapter.getView(2, adapter.getView(0, row, null), null);
        assertEquals("", text(row, R.id.text_view_retouch_task_list_item_car_name));
        // bare has no customer, so the call button shows the no-number toast instead of dialling.
        row.findViewById(R.id.image_button_retouch_task_list_item_phone).performClick();
        assertEquals("没有电话号码", ShadowToast.getTextOfLatestToast());
    }

    /** Issue 23: the same for a shop-visit row: each task's own car and insurance date, a task without customer nor date. */
    @Test
    public void recycledShopVisitRowsShowEachTasksOwn() throws Exception {
        TestHost.freshStart();
        assertEquals(0, new ArriveTaskListAdapter(TestHost.app(), new ArrayList<ArriveTask>()).getTodayPosition());
        ArriveTask full = new ArriveTask(), plain = new ArriveTask(), bare = new ArriveTask();
        full.setCustomer(customer("刘芳", "[\"丰田\",\"卡罗拉\"]"));
        // Only full's customer has an insurance end date, so plain's row, reused from full's, must
        // show none.
        full.getCustomer().setInsuranceEndOn(new Date());
        full.setScheduleDate(new Date());
        plain.setCustomer(customer("赵六", null));
        plain.setScheduleDate(new Date());
        bare.setId("a0");
        bare.setHistoryCount(2);
        App.getDaoSession().getArriveTaskDao().insert(bare);
        ArriveTaskListAdapter adapter = new ArriveTaskListAdapter(TestHost.app(), Arrays.asList(full, plain, bare));
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("", text(row, R.id.text_view_arrive_task_list_item_expiration_date));
        row = adapter.getView(0, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_view_arrive_task_list_item_car_type).getVisibility());
        assertEquals("卡罗拉", text(row, R.id.text_view_arrive_task_list_item_car_type));
        row = adapter.getView(2, row, null);
        row.findViewById(R.id.image_button_arrive_task_list_item_phone).performClick();
        assertEquals("没有电话号码", ShadowToast.getTextOfLatestToast());
    }

    /** Issue 23: a sync that fails keeps the stored tasks; after one that failed on its second page, the next starts
     * again from the first. */
    @Test
    public void failedSyncsKeepTheTasksAndStartOver() throws Exception {
        TestHost.freshStart();
        TestHost.login("zhangsan", "123456");
        JsonObject h = new JsonObject();
        h.addProperty("customerId", "c110");
        h.addProperty("reason", "去电");
        // The 55 future tasks bring the server total to 61, so every full sync needs two pages of
        // 50.
        for (int i = 1; i <= 55; i++) {
            h.addProperty("retouchOn", System.currentTimeMillis() + i * 86400000L);
            backend("POST", "/ass/history/add", h);
        }
        openMain();
        assertTrue(TestHost.idleUntil(() -> App.getDaoSession().getRetouchTaskDao().count() == 61));
        settle();
        // The toast count before the failures is the baseline that each failure adds one to.
        int toasts = ShadowToast.shownToastCount();
        TestHost.stopBackend();
        // With the backend down the refresh fails and shows one toast, yet all 61 stored tasks
        // stay.
        phoneTasks().onRefresh();
        assertTrue(TestHost.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1));
        assertEquals(61, App.getDaoSession().getRetouchTaskDao().count());
        settle();
        TestHost.startBackend();
        phoneTasks().onRefresh();
        // Waits up to 2000 × 5 ms = 10 s for a task to appear on the main looper, which marks the
        // first page's answer as posted.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(5);
        }
        // the first page is in and not yet handled: the network goes before the second is asked for
        TestHost.stopBackend();
        assertTrue(TestHost.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2));
        TestHost.startBackend();
        // A new due task for c103 is added. A count of 62 then shows that the next refresh fetched
        // every page again rather than resuming from the second.
        h.addProperty("customerId", "c103");
        h.addProperty("retouchOn", System.currentTimeMillis());
        backend("POST", "/ass/history/add", h);
        phoneTasks().onRefresh();
        assertTrue(TestHost.idleUntil(() -> App.getDaoSession().getRetouchTaskDao().count() == 62));
    }

    /** Issue 23: 今天 tapped while the list reads its stored tasks, before it shows them. */
    @Test
    public void todayWhileTheStoredTasksLoad() throws Exception {
        open();
        // A second MainScreen is built and started but not resumed, and it replaces main. Its
        // phone-task fragment reads the stored tasks.
        main = Robolectric.buildActivity(MainScreen.class).create().start().get();
        RetouchTaskListFragment list = phoneTasks();
        // Runs the main looper one task at a time until the list has items. The tap then comes
        // while the rest of the loading is still queued, for at most 10 s of waiting.
        for (int i = 0; i < 2000 && list.getItems().isEmpty(); i++) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Thread.sleep(5);
        }
        main.findViewById(R.id.text_view_retouch_task_list_fragment_today).performClick();
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_retouch_task_list_fragment).size() == 4));
    }

    /** A user sees only his own tasks and customers; with no task due the list says so. */
    @Test
    public void listsAreTheUsersOwn() throws Exception {
        TestHost.freshStart();
        // lisi has a single task that is not due, so the phone list is empty and the empty-state
        // text is shown.
        TestHost.login("lisi", "654321");
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        main = controller.get();
        assertTrue(TestHost.idleUntil(() -> App.getDaoSession().getRetouchTaskDao().count() == 1
                && main.findViewById(R.id.result_txt) != null));
        assertEquals("无数据", text(R.id.result_txt));
        assertEquals(0, rows(R.id.list_view_retouch_task_list_fragment, R.id.text_view_retouch_task_list_item_name).size());
        tab(1);
        // The customer tab lists only lisi's customer.
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_customer_list_fragment).equals(Arrays.asList("高远"))));
    }

    // ---- helpers ----

    private void open() throws Exception {
        TestHost.freshStart();
        TestHost.login("zhangsan", "123456");
        openMain();
    }

    /**
     * Requires a logged-in zhangsan. Returns once the 4 due phone tasks are listed.
     */
    private void openMain() throws Exception {
        controller = Robolectric.buildActivity(MainScreen.class).setup();
        main = controller.get();
        assertTrue(TestHost.idleUntil(() -> items(R.id.list_view_retouch_task_list_fragment).size() == 4));
    }

    private void openCustomers() throws Exception {
        open();
        tab(1);
        // Waits until all 8 customers of the default filter are listed.
        assertTrue(TestHost.idleUntil(() -> customers().size() == 8));
    }

    /**
     * Index 0 is the task tab, 1 the customer tab, and 2 the Me tab, as the tests use them.
     */
    private void tab(int index) {
        ((RadioGroup) main.findViewById(R.id.main_tab)).getChildAt(index).performClick();
        // Idling lets the tab switch and its fragment change run before views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen lay itself out again. */
    /** Lets the list's server sync for the chosen filter end before the next choice, as a user's pace would. */
    private static void settle() throws InterruptedException {
        // Runs the main looper 20 times with 20 ms pauses, about 0.4 s, so answers from background
        // threads get handled.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The phone-task list, whose refresh a pull on it starts. */
    private RetouchTaskListFragment phoneTasks() {
        // The cast fails if the task frame holds the shop-visit fragment, so the phone sub-tab
        // must be the one chosen.
        return (RetouchTaskListFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout_task_fragment);
    }

    private static Customer customer(String name, String carType) {
        Customer c = new Customer();
        // The id comes from the name's hash, so the same name always gives the same id without
        // touching the database.
        c.setId((long) name.hashCode());
        c.setName(name);
        c.setCarType(carType);
        return c;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean frame() {
        // Advances the paused clock by 100 ms so posted layout and drawing run. It returns true so
        // it can be chained inside an idleUntil condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private AlertDialog openCancelDialog(String name) {
        row(R.id.list_view_retouch_task_list_fragment, R.id.text_view_retouch_task_list_item_name, name)
                .findViewById(R.id.image_button_retouch_task_list_item_cancel).performClick();
        // The cancel dialog is taken as the latest alert shown. The hint check confirms it is the
        // cancel-reason dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请填写申请取消任务原因...",
                ((EditText) dialog.findViewById(R.id.edit_text_common_input_dialog_content)).getHint().toString());
        return dialog;
    }

    /** Taps the pop-up's anchor and gives the list of the pop-up it opens. */
    private ListView popup(int anchorId) {
        main.findViewById(anchorId).performClick();
        // The newest pop-up window must be the one the tap opened and must be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView().findViewById(R.id.lv_pop);
    }

    /** The rows the list's adapter gives (header and footer left out). */
    private List<View> rowViews(int listId) {
        ListView list = (ListView) main.findViewById(listId);
        List<View> out = new ArrayList<>();
        // A missing list, or one without an adapter yet, yields an empty result. This lets callers
        // poll before the fragment's views exist.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Every row is built anew with no convertView, so the result reflects current data
            // whatever is scrolled into view.
            out.add(adapter.getView(i, null, list));
        }
        return out;
    }

    private List<String> rows(int listId, int nameId) {
        List<String> out = new ArrayList<>();
        for (View v : rowViews(listId)) {
            out.add(((TextView) v.findViewById(nameId)).getText().toString());
        }
        return out;
    }

    private View row(int listId, int nameId, String name) {
        for (View v : rowViews(listId)) {
            if (name.equals(((TextView) v.findViewById(nameId)).getText().toString())) {
                return v;
            }
        }
        // Throwing with the name makes a missing row fail the test and say which row was missing.
        throw new AssertionError("no row " + name);
    }

    private List<Customer> customers() {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.list_view_customer_list_fragment)).getAdapter();
        List<Customer> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Items that are not Customer objects are skipped, so only customers are returned.
            if (adapter.getItem(i) instanceof Customer) {
                out.add((Customer) adapter.getItem(i));
            }
        }
        return out;
    }

    /** The customers' names in a list as its adapter holds them (cheap enough to wait on). */
    private List<String> items(int listId) {
        ListView list = (ListView) main.findViewById(listId);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            // Takes the customer from a Customer item directly, or from a phone or visit task's
            // customer. Any other item adds no name.
            Customer c = o instanceof Customer ? (Customer) o : o instanceof RetouchTask ? ((RetouchTask) o).getCustomer()
                    : o instanceof ArriveTask ? ((ArriveTask) o).getCustomer() : null;
            if (c != null) {
                out.add(c.getName());
            }
        }
        return out;
    }

    private List<View> customerRows() {
        return rowViews(R.id.list_view_customer_list_fragment);
    }

    private static List<String> names(List<View> rows) {
        List<String> out = new ArrayList<>();
        for (View v : rows) {
            out.add(((TextView) v.findViewById(R.id.text_view_customer_expired_list_item_name)).getText().toString());
        }
        return out;
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.text_view_customer_expired_list_item_track_status)).getText().toString();
    }

    /** The names in the rows on screen, top first. */
    private static List<String> shownNames(ListView list, int nameId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(nameId);
            // Rows whose bottom edge is at or above the list's top are scrolled out of view and
            // are left out.
            if (name != null && list.getChildAt(i).getBottom() > 0) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    private RetouchTask localTask(String name) {
        for (RetouchTask t : App.getDaoSession().getRetouchTaskDao().loadAll()) {
            // Picks the customer's task scheduled before now plus one day. This skips the same
            // customer's later tasks, and it returns null when none is due.
            if (name.equals(t.getCustomer().getName()) && t.getScheduleDate().getTime() < System.currentTimeMillis() + 86400000L) {
                return t;
            }
        }
        return null;
    }

    private JsonObject backendTask(String name) throws Exception {
        // A limit of 100 brings every task in one page, so no task is missed.
        for (JsonElement e : backend("GET", "/ass/retouchtasks?start=1&limit=100", null).getAsJsonArray("data")) {
            JsonObject t = e.getAsJsonObject();
            if (name.equals(t.getAsJsonObject("customer").get("name").getAsString())
                    && t.get("id").getAsString().equals(localTask(name).getId())) {
                return t;
            }
        }
        return null;
    }

    /** Asks the backend replacement directly, as the logged-in user. */
    private static JsonObject backend(String method, String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + App.getToken());
        if (body != null) {
            // Output must be enabled before getOutputStream is called; the body is sent as UTF-8
            // JSON.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the input stream sends the request. HttpURLConnection throws for an error
        // status, so a refused call fails the test here.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
