/*
 * Robolectric tests drive the app from a fresh start and login through the main screen, then play
 * the phone's part: outgoing-call broadcasts, call-state changes, call-log rows, connectivity
 * changes, boot and fired alarms. Services the app asks to start are gathered into the shared
 * started list and only run when a test calls run(), so a test can check which services were
 * requested, and with which action, before any of them executes. State passes through TestHost
 * (fresh start, login, the backend), the app's local services such as HistoryService, and a
 * backend read over HTTP with the user's token. Every test first goes through fresh(), directly or
 * via login() or startApp(), which also resets static receiver and window state that would
 * otherwise carry over between tests. Call simulations keep the phone's order: dial() for outgoing
 * calls, then OFFHOOK, then the call-log row, then IDLE, then historyForm() to pick up the screen
 * opened after hang-up.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import calllog.CallLogStandIn;
import cn.obrotec.sa.app.service.base.DictAppService;
import cn.obrotec.sa.app.service.contact.PhoneFirstAppService;
import cn.obrotec.sa.app.service.lead.CustomerAppService;
import cn.obrotec.sa.app.service.lead.VoiceRecordAppService;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.receiver.ConnectivityChangeBroadcastReceiver;
import cn.obrotec.sa.receiver.DailyNoticeBroadcastReceiver;
import cn.obrotec.sa.receiver.DailyTaskSyncBroadcastReceiver;
import cn.obrotec.sa.receiver.PhoneBroadcastReceiver;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.LoseReasonService;
import cn.obrotec.sa.service.base.TrackStateService;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.CustomerCreateModeScreen;
import cn.obrotec.sa.ui.CustomerFormScreen;
import cn.obrotec.sa.ui.CustomerInfoScreen;
import cn.obrotec.sa.ui.CustomerSearchListScreen;
import cn.obrotec.sa.ui.CustomerWindow;
import cn.obrotec.sa.ui.HistoryFormScreen;
import cn.obrotec.sa.ui.MainScreen;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Issue 6: the call window and record, the background sync services and the receivers, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    /**
     * Phone number of the seeded customer whose task row the call tests use; the incoming tests
     * also report it with a country code and separators and still expect the customer to be found.
     */
    private static final String WANG = "13900000101";

    /**
     * Set by fresh() from TestHost; every broadcast, system service and shadow queue in these
     * tests goes through it.
     */
    private Application app;
    /**
     * Kept so a test can deliver a later intent to the running screen with newIntent.
     */
    private ActivityController<MainScreen> mainController;
    private MainScreen main;
    /**
     * Service-start intents drained from the shadow queue by started(); run() removes the one it
     * runs, and tests clear the list so that only later starts are compared.
     */
    private final List<Intent> started = new ArrayList<>();

    @Test
    public void outgoingCallFromTaskShowsCustomerAndEndsInHistoryForm() throws Exception {
        startApp();
        View row = taskRow("王强");
        // The loop keeps the last task whose customer has the WANG number; taskId stays null if
        // none matches, and the history's task id is compared against it later.
        String taskId = null;
        for (RetouchTask t : RetouchTaskService.getInstance().listOwn(0, 500).getData()) {
            taskId = WANG.equals(t.getCustomer().getPhone()) ? t.getId() : taskId;
        }
        row.findViewById(R.id.image_button_retouch_task_list_item_phone).performClick();
        // Tapping the phone icon must start a direct ACTION_CALL activity, not a dialer screen.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // the phone's part: the outgoing-call broadcast, then the call
        dial(dial.getData().getSchemeSpecificPart());
        // An outgoing call reports no number with the state; the app has to know it from the
        // earlier outgoing-call broadcast.
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        View window = window();
        assertEquals("王强", text(window, R.id.text_view_customer_window_max_name));
        assertEquals(WANG, text(window, R.id.text_view_customer_window_max_phone));
        // The call-log row is inserted before IDLE, so the 42 seconds in it are what the history's
        // voice record later shows.
        callLog(WANG, CallLog.Calls.OUTGOING_TYPE, 42);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(window());

        // value_reason_out is the reason extra the app puts on the history form for an outgoing
        // call.
        HistoryFormScreen form = historyForm("value_reason_out");
        assertEquals("王强", text(form.getWindow().getDecorView(), R.id.text_view_history_form_screen_name));
        // key_id carries the id of the history row the app created at hang-up; the default 0 would
        // match no row.
        History history = HistoryService.getInstance().load(form.getIntent().getLongExtra("key_id", 0));
        assertEquals("去电", history.getReason());
        assertEquals(WANG, history.getCustomer().getPhone());
        assertEquals(App.getCurrentUser().getId(), history.getUser().getId());
        // The history is tied to the phone task the call was placed from.
        assertEquals(taskId, history.getRetouchTaskId());
        assertEquals(Integer.valueOf(42), history.getVoiceRecord().getDuration());
        // the user completes the record; it reaches the backend with the call and closes the task
        ((EditText) form.findViewById(R.id.edit_text_history_form_screen_content)).setText("客户答应周末来店");
        form.findViewById(R.id.button_history_form_screen_save).performClick();
        // Saving works in the background; the test waits until the form finishes itself before
        // checking the sync flag.
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        assertTrue(HistoryService.getInstance().load(history.getId()).getIsSync());
        String remote = backend("/ass/history/query/c101");
        assertTrue(remote.contains("客户答应周末来店") && remote.contains("\"duration\":42"));
        // Once the call record is uploaded, the task's id no longer appears in the backend's task
        // list.
        assertFalse(backend("/ass/retouchtasks").contains(taskId));
    }

    @Test
    public void incomingCallShowsCustomerWithHistoriesAndEndsInHistoryForm() throws Exception {
        startApp();
        // the user has looked at the customer before, so the histories are on the phone
        taskRow("王强").findViewById(R.id.linear_layout_retouch_task_list_item_info).performClick();
        CustomerInfoScreen info = TestHost.startNext(main, CustomerInfoScreen.class);
        assertTrue(TestHost.idleUntil(() -> !HistoryService.getInstance().listByCustomerId(
                CustomerService.getInstance().getByPhone(WANG).getId()).isEmpty()));
        info.finish();

        // The incoming number carries a country code, spaces and dashes, yet the window must still
        // match it to the customer stored as WANG.
        callState(TelephonyManager.CALL_STATE_RINGING, "+86 139-0000-0101");
        View window = window();
        assertEquals("王强", text(window, R.id.text_view_customer_window_max_name));
        assertEquals("男", text(window, R.id.text_view_customer_window_max_sex));
        ListView histories = (ListView) window.findViewById(R.id.list_view_customer_window_max_history);
        // The max window's list is filled from the histories stored locally in the step above.
        assertTrue(histories.getAdapter().getCount() > 0);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "+86 139-0000-0101");
        callLog(WANG, CallLog.Calls.INCOMING_TYPE, 65);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(window());

        // value_reason_in is the reason extra the app uses for an incoming call.
        HistoryFormScreen form = historyForm("value_reason_in");
        History history = HistoryService.getInstance().load(form.getIntent().getLongExtra("key_id", 0));
        assertEquals("来电", history.getReason());
        assertEquals(Integer.valueOf(65), history.getVoiceRecord().getDuration());
    }

    @Test
    public void callWithNoCustomerShowsNothing() throws Exception {
        startApp();
        // The dialled and the ringing numbers belong to no customer, so neither call may show a
        // window.
        dial("13711112222");
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertNull(window());
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        callState(TelephonyManager.CALL_STATE_RINGING, "13711113333");
        assertNull(window());
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "13711113333");
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        // Advancing the clock 2 s lets any delayed start after hang-up happen before the test
        // checks that no activity was opened and no history was saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(HistoryService.getInstance().loadAll().isEmpty());
    }

    @Test
    public void syncActionUploadsUnsyncedCustomerAndHistoryThenBringsDownTasks() throws Exception {
        login();
        // kept on the phone while the network was away: a new customer and a note with a next call tomorrow
        Customer customer = new Customer();
        customer.setName("钱多");
        customer.setPhone("13700000009");
        customer.setSex("男");
        customer.setConsultantId(App.getCurrentUser().getId());
        customer.setUserId(App.getCurrentUser().getId());
        // Marking the customer unsynced puts him in the upload queue, as if he had been saved
        // while offline.
        customer.setIsSync(false);
        CustomerService.getInstance().save(customer);
        History history = new History();
        history.setCustomer(customer);
        history.setUser(App.getCurrentUser());
        history.setReason("备注");
        history.setDescription("下周再联系");
        history.setContactOn(new Date());
        // 86,400,000 ms is 24 hours, so the next call falls one day after now.
        history.setRetouchOn(new Date(System.currentTimeMillis() + 86400000L));
        history.setIsSync(false);
        HistoryService.getInstance().save(history);

        // Opening the main screen starts CustomerAppService with the main-screen sync action;
        // run() then executes it.
        openMain();
        assertEquals("action_main_screen_sync", started(CustomerAppService.class).getAction());
        run(CustomerAppService.class);
        assertTrue(TestHost.idleUntil(() -> HistoryService.getInstance().load(history.getId()).getIsSync()));
        Customer synced = CustomerService.getInstance().load(customer.getId());
        assertTrue(synced.getIsSync());
        // The backend can be queried by phone number once the customer has been uploaded.
        assertTrue(backend("/ass/acard/query/13700000009").contains("钱多"));
        // The sync gives the local customer a remote id, and the backend lists his histories under
        // that id.
        assertTrue(backend("/ass/history/query/" + synced.getRemoteId()).contains("下周再联系"));
        // the next call the note asked for is a task the sync brought down
        assertTrue(TestHost.idleUntil(() -> {
            for (RetouchTask t : RetouchTaskService.getInstance().loadAll()) {
                if (customer.getId().equals(t.getCustomerId())) {
                    return true;
                }
            }
            return false;
        }));
    }

    /** Issue 12: with the backend away, a customer made by form gets a note and a call record; both go up with him later. */
    @Test
    public void recordsOfACustomerMadeOfflineSaveNowAndGoUpWithHimOnWifi() throws Exception {
        startApp();
        // With the backend stopped, every save below stays on the phone and the app shows its
        // offline toast.
        TestHost.stopBackend();
        main.findViewById(R.id.image_button_main_screen_add).performClick();
        CustomerCreateModeScreen mode = TestHost.startNext(main, CustomerCreateModeScreen.class);
        mode.findViewById(R.id.button_customer_create_mode_screen_create).performClick();
        CustomerFormScreen customerForm = TestHost.startNext(mode, CustomerFormScreen.class);
        ((EditText) customerForm.findViewById(R.id.edit_text_customer_form_screen_name)).setText("赵六");
        ((EditText) customerForm.findViewById(R.id.edit_text_customer_form_screen_phone)).setText("13700000006");
        customerForm.findViewById(R.id.button_customer_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(customerForm::isFinishing));

        // his detail, found by the search → 新增记录: a note
        main.findViewById(R.id.image_button_main_screen_search).performClick();
        CustomerSearchListScreen search = TestHost.startNext(main, CustomerSearchListScreen.class);
        ((EditText) search.findViewById(R.id.edit_text_customer_search_list_screen_search_data)).setText("13700000006");
        // The clock moves on 250 ms after typing, before the test waits for the result row to
        // appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(TestHost.idleUntil(() -> find(search.getWindow().getDecorView(), R.id.text_view_customer_search_list_item_name, "赵六") != null));
        View row = find(search.getWindow().getDecorView(), R.id.text_view_customer_search_list_item_name, "赵六");
        // The name text view sits inside the row; the loop climbs parents until it reaches an
        // ancestor that contains the row's info layout, which is the view to tap.
        while (row.findViewById(R.id.linear_layout_customer_search_list_item_info) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.linear_layout_customer_search_list_item_info).performClick();
        CustomerInfoScreen info = TestHost.startNext(search, CustomerInfoScreen.class);
        info.findViewById(R.id.text_view_customer_info_screen_history_add).performClick();
        HistoryFormScreen note = TestHost.startNext(info, HistoryFormScreen.class);
        ((EditText) note.findViewById(R.id.edit_text_history_form_screen_content)).setText("新客户，下周回访");
        note.findViewById(R.id.button_history_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(note::isFinishing));
        assertEquals("保存成功，暂存在手机，稍后自动尝试再次上传", ShadowToast.getTextOfLatestToast());

        // a call to him, then its record
        dial("13700000006");
        callState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        callLog("13700000006", CallLog.Calls.OUTGOING_TYPE, 20);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        HistoryFormScreen call = historyForm("value_reason_out");
        ((EditText) call.findViewById(R.id.edit_text_history_form_screen_content)).setText("电话里约了试驾");
        // Reset so that showedToast below sees only toasts from the call record's save, not the
        // earlier note's.
        ShadowToast.reset();
        call.findViewById(R.id.button_history_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(call::isFinishing));
        assertTrue(ShadowToast.showedToast("保存成功，暂存在手机，稍后自动尝试再次上传"));
        // The note and the call record both wait for upload, because their customer has not
        // reached the backend yet.
        assertEquals(2, HistoryService.getInstance().listUnSync().size());

        // the backend is back and the phone is on wifi: the sync sends him, then his records
        TestHost.startBackend();
        // Cleared so that only the services started by the wifi broadcast are found by run().
        started().clear();
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        run(CustomerAppService.class);
        // All histories reach the backend only after the customer does; the wait holds until none
        // is left unsynced.
        assertTrue(TestHost.idleUntil(() -> HistoryService.getInstance().listUnSync().isEmpty()));
        String remoteId = CustomerService.getInstance().getByPhone("13700000006").getRemoteId();
        assertTrue(backend("/ass/acard/query/13700000006").contains("赵六"));
        String histories = backend("/ass/history/query/" + remoteId);
        assertTrue(histories, histories.contains("新客户，下周回访") && histories.contains("电话里约了试驾"));
    }

    @Test
    public void bootStartsServicesAndSetsAlarms() throws Exception {
        login();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot starts only these two services, in this order, and no sync.
        assertEquals("[PhoneFirstAppService, DictAppService]", startedNames());
        List<String> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Both daily alarms repeat every 86,400,000 ms, that is, once a day.
            assertEquals(86400000L, alarm.interval);
            // Each alarm becomes "HH:mm ReceiverClass", with the time formatted in the default
            // time zone from its trigger time.
            times.add(new SimpleDateFormat("HH:mm").format(new Date(alarm.triggerAtTime)) + " "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // Sorting makes the check independent of the order in which the alarms were set.
        Collections.sort(times);
        assertEquals("[06:00 cn.obrotec.sa.receiver.DailyTaskSyncBroadcastReceiver, "
                + "07:30 cn.obrotec.sa.receiver.DailyNoticeBroadcastReceiver]", times.toString());
        // the dictionary service fills the dictionaries
        run(DictAppService.class);
        // The wait holds until both dictionary tables have rows.
        assertTrue(TestHost.idleUntil(() -> !TrackStateService.getInstance().loadAll().isEmpty()
                && !LoseReasonService.getInstance().loadAll().isEmpty()));
    }

    @Test
    public void syncAlarmSyncsAndNotifiesAndUploadsVoiceOnWifi() throws Exception {
        login();
        openMain();
        // Cleared so that the check below sees only what the fired alarm starts.
        started().clear();
        network(ConnectivityManager.TYPE_WIFI);
        fire(DailyTaskSyncBroadcastReceiver.class);
        // On wifi the sync alarm starts the phone service, a customer sync with the notify action,
        // and the voice upload.
        assertEquals("[PhoneFirstAppService, CustomerAppService:action_sync_notify, VoiceRecordAppService]", startedNames());
        run(CustomerAppService.class);
        assertTrue(TestHost.idleUntil(() -> notification() != null));
        // The expected text is built from the same task counts, before today, that the app uses in
        // its message.
        assertEquals("您今天有" + RetouchTaskService.getInstance().countBeforeTodayOwn() + "条电话任务，"
                + ArriveTaskService.getInstance().countBeforeTodayOwn() + "条到店任务,请查看", notification());
    }

    @Test
    public void noticeAlarmNotifiesAndTapOpensPhoneTasks() throws Exception {
        login();
        openMain();
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.radio_group_task_fragment);
        // Switching to the arrive tab first makes the tab change caused by the notification tap
        // observable.
        main.findViewById(R.id.radio_button_task_fragment_arrive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.radio_button_task_fragment_arrive, tabs.getCheckedRadioButtonId());
        // Waits until arrive tasks have been loaded, so that the counts in the message are not
        // read too early.
        assertTrue(TestHost.idleUntil(() -> ArriveTaskService.getInstance().countBeforeTodayOwn() > 0));
        String counts = RetouchTaskService.getInstance().countBeforeTodayOwn() + "条电话任务，"
                + ArriveTaskService.getInstance().countBeforeTodayOwn() + "条到店任务";

        fire(DailyNoticeBroadcastReceiver.class);
        assertEquals("您今天有" + counts + ",请查看", notification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the notification's content intent plays the user's tap; it starts MainScreen
        // with the retouch action.
        nm.getActiveNotifications()[0].getNotification().contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("action_notify_retouch", tap.getAction());
        // MainScreen is singleTask: the running one gets the intent
        mainController.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        // The running screen handles the new intent by selecting the phone-task tab.
        assertEquals(R.id.radio_button_task_fragment_retouch, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void connectivityChangeSyncsByNetworkType() throws Exception {
        login();
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // On wifi the receiver also starts the dictionary service and the voice upload; on mobile
        // it starts only the phone service and a 3G sync.
        assertEquals("[PhoneFirstAppService, CustomerAppService:action_to_wifi_sync, DictAppService, VoiceRecordAppService]",
                startedNames());
        started.clear();
        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PhoneFirstAppService, CustomerAppService:action_to_3g_sync]", startedNames());
    }

    // ---- the rules these rest on ----

    @Test
    public void windowShrinksAndClosesAndMissedOrUnloggedCallsAreNotRecorded() throws Exception {
        startApp();
        // a missed call: the window comes and goes, nothing is recorded
        callState(TelephonyManager.CALL_STATE_RINGING, WANG);
        assertNotNull(window());
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(window());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(HistoryService.getInstance().loadAll().isEmpty());

        // shrink, expand, shrink and close; the call is recorded all the same (no call-log row: 0 s)
        callState(TelephonyManager.CALL_STATE_RINGING, WANG);
        // Shrinking swaps the max layout for the min one, so the max name view is gone and the min
        // name view holds the name.
        window().findViewById(R.id.image_view_customer_window_max_to_min).performClick();
        View min = window();
        assertNull(min.findViewById(R.id.text_view_customer_window_max_name));
        assertEquals("王强", text(min, R.id.text_view_customer_window_min_name));
        min.findViewById(R.id.linear_layout_customer_window_min).performClick();
        assertEquals("王强", text(window(), R.id.text_view_customer_window_max_name));
        window().findViewById(R.id.image_view_customer_window_max_to_min).performClick();
        // Cancel on the min window closes it during the call, but the call is still recorded when
        // it ends.
        window().findViewById(R.id.text_view_customer_window_min_cancel).performClick();
        assertNull(window());
        callState(TelephonyManager.CALL_STATE_OFFHOOK, WANG);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        History history = HistoryService.getInstance().load(historyForm("value_reason_in").getIntent().getLongExtra("key_id", 0));
        // No call-log row was inserted for this call, so the recorded duration is 0.
        assertEquals(Integer.valueOf(0), history.getVoiceRecord().getDuration());

        // after logout a call shows nothing and records nothing
        App.logout(false);
        callState(TelephonyManager.CALL_STATE_RINGING, WANG);
        assertNull(window());
        callState(TelephonyManager.CALL_STATE_OFFHOOK, WANG);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The single history is the one recorded before logout.
        assertEquals(1, HistoryService.getInstance().loadAll().size());
    }

    @Test
    public void outgoingCallsAreHandledOnlyWhileThePhoneServiceRuns() throws Exception {
        login();
        // The screen is set up without running PhoneFirstAppService, unlike openMain(), so the
        // receivers see it as not running.
        mainController = Robolectric.buildActivity(MainScreen.class).setup();
        main = mainController.get();
        // Waits until the customer list is downloaded, so that a missing window below cannot come
        // from an unknown number.
        assertTrue(TestHost.idleUntil(() -> CustomerService.getInstance().getByPhone(WANG) != null));
        started().clear();
        // not yet running: the receiver only starts it
        dial(WANG);
        assertNull(window());
        assertEquals("[PhoneFirstAppService]", startedNames());
        // The service is built from the intent the receiver started, which is taken off the list;
        // after create and startCommand the receiver treats the service as running.
        ServiceController<PhoneFirstAppService> service = Robolectric.buildService(PhoneFirstAppService.class, started.remove(0));
        service.create().startCommand(0, 1);
        dial(WANG);
        assertNotNull(window());
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        assertNull(window());
        // stopped by the system: calls are ignored again
        service.destroy();
        dial(WANG);
        assertNull(window());
    }

    @Test
    public void syncKeepsCustomerTheBackendRefusesUnsynced() throws Exception {
        login();
        // 高远 is already the shop's customer (李四's)
        Customer customer = new Customer();
        customer.setName("高远");
        customer.setPhone("13900000201");
        customer.setConsultantId(App.getCurrentUser().getId());
        customer.setUserId(App.getCurrentUser().getId());
        customer.setIsSync(false);
        CustomerService.getInstance().save(customer);
        History history = new History();
        history.setCustomer(customer);
        history.setReason("备注");
        history.setDescription("重复录入");
        history.setIsSync(false);
        HistoryService.getInstance().save(history);
        openMain();
        // The sync runs while the backend refuses a customer whose phone already belongs to the
        // shop.
        CustomerAppService service = run(CustomerAppService.class);
        // The service stops itself when the sync is over, refusal included; only then are the
        // local rows checked.
        assertTrue(TestHost.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        Customer kept = CustomerService.getInstance().load(customer.getId());
        // The refused customer stays unsynced with no remote id, and his history is neither
        // uploaded nor marked synced.
        assertFalse(kept.getIsSync());
        assertNull(kept.getRemoteId());
        assertFalse(HistoryService.getInstance().load(history.getId()).getIsSync());
        assertFalse(backend("/ass/history/query/c201").contains("重复录入"));
    }

    @Test
    public void recordingIsUploadedOnWifiAndAMissingFileStaysUnsynced() throws Exception {
        startApp();
        callState(TelephonyManager.CALL_STATE_RINGING, WANG);
        callState(TelephonyManager.CALL_STATE_OFFHOOK, WANG);
        callLog(WANG, CallLog.Calls.INCOMING_TYPE, 30);
        callState(TelephonyManager.CALL_STATE_IDLE, "");
        History history = HistoryService.getInstance().load(historyForm("value_reason_in").getIntent().getLongExtra("key_id", 0));
        // The voice record's file name is created with the history at hang-up.
        String name = history.getVoiceRecord().getName();
        // the recorder's file (the host's recorder writes none)
        byte[] voice = "#!AMR\n0123456789".getBytes(StandardCharsets.US_ASCII);
        // The file is written where the app looks for recordings, Constants.BASE_PATH followed by
        // the record's name.
        Files.write(Paths.get(Constants.BASE_PATH + name), voice);
        // An unsynced record whose file is never written; its upload must fail and leave it
        // unsynced.
        VoiceRecord gone = new VoiceRecord();
        gone.setName("u1_1.amr");
        gone.setIsSync(false);
        VoiceRecordService.getInstance().save(gone);

        started().clear();
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        VoiceRecordAppService service = run(VoiceRecordAppService.class);
        assertTrue(TestHost.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
        assertTrue(VoiceRecordService.getInstance().load(name).getIsSync());
        // The backend serves the uploaded file back byte for byte under /files/.
        assertEquals(new String(voice, StandardCharsets.US_ASCII), backend("/files/" + name));
        assertFalse(VoiceRecordService.getInstance().load("u1_1.amr").getIsSync());
    }

    @Test
    public void connectivityActsOnceForEachNewNetworkType() throws Exception {
        login();
        // Two broadcasts with the same mobile network: each starts the phone service, but only the
        // first starts a 3G sync.
        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[PhoneFirstAppService, CustomerAppService:action_to_3g_sync, PhoneFirstAppService]", startedNames());
        started.clear();
        // lost, then the same network again counts as a change
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        network(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The mobile network after the gap counts as new, so the 3G sync starts again.
        assertEquals("[PhoneFirstAppService, PhoneFirstAppService, CustomerAppService:action_to_3g_sync]", startedNames());
    }

    @Test
    public void withNoUserReceiversOnlyKeepThePhoneServiceUpAndServicesStop() throws Exception {
        // fresh() without login, so there is no current user.
        fresh();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Boot and wifi each start only the phone service; no sync or dictionary service is
        // requested.
        assertEquals("[PhoneFirstAppService, PhoneFirstAppService]", startedNames());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The two daily alarms are set even without a user.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        fire(DailyTaskSyncBroadcastReceiver.class);
        // With no user, both services started by the sync alarm stop themselves at once after
        // startCommand.
        for (Service service : new Service[]{run(CustomerAppService.class), run(VoiceRecordAppService.class)}) {
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    // ---- helpers ----

    /** A fresh app with zhangsan logged in (no screen yet). */
    private void login() throws Exception {
        fresh();
        TestHost.login("zhangsan", "123456");
        // Drains the service starts made during login into the list, then clears it, so tests see
        // only what happens after login.
        started();
        started.clear();
    }

    /** A fresh app, no one logged in; also the receivers' and the window's process state. */
    private void fresh() throws Exception {
        TestHost.freshStart();
        // These static receiver fields outlive a test, so they are reset by hand.
        PhoneBroadcastReceiver.inService = false;
        PhoneBroadcastReceiver.phoneNumber = "";
        // Both fields are static and private, hence reflection and a null target; an int field is
        // set to -1 and any other to null.
        for (Field f : new Field[]{CustomerWindow.class.getDeclaredField("instance"),
                ConnectivityChangeBroadcastReceiver.class.getDeclaredField("sLastType")}) {
            f.setAccessible(true);
            f.set(null, f.getType() == int.class ? (Object) (-1) : null);
        }
        app = (Application) TestHost.app();
        // Registers CallLogStandIn under the call_log authority, which CallLog.Calls.CONTENT_URI
        // uses, so callLog() inserts and the app's call-log reads reach it.
        Robolectric.setupContentProvider(CallLogStandIn.class, "call_log");
    }

    /** MainScreen started as the launcher does, with its task list shown, and the phone service it started running. */
    private void openMain() throws Exception {
        mainController = Robolectric.buildActivity(MainScreen.class).setup();
        main = mainController.get();
        // Waits until the first tasks are shown and the WANG customer's row is in the list, since
        // the call tests start from that row.
        assertTrue(TestHost.idleUntil(() -> TestHost.showFirstTasks(main) && taskRow("王强") != null));
        // Runs the phone service MainScreen started; the receivers ignore outgoing calls while it
        // is not running.
        assertNotNull(run(PhoneFirstAppService.class));
    }

    private void startApp() throws Exception {
        login();
        openMain();
    }

    /** The services started so far, not yet run. */
    private List<Intent> started() {
        // Drains the shadow's queue of started services into the field, so repeated calls never
        // lose or duplicate a start; the list keeps the order of the starts.
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next);
        }
        return started;
    }

    private Intent started(Class<? extends Service> type) {
        // Returns the first queued start of that class, or null if there is none.
        for (Intent intent : started()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The services started and not yet run, as "Name" or "Name:action". */
    private String startedNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : started()) {
            String name = intent.getComponent().getClassName();
            // The class name is cut to its simple name; for example CustomerAppService started
            // with action_sync_notify becomes "CustomerAppService:action_sync_notify", and a start
            // with no action gives just the name.
            names.add(name.substring(name.lastIndexOf('.') + 1) + (intent.getAction() == null ? "" : ":" + intent.getAction()));
        }
        return names.toString();
    }

    /** Runs (creates and starts) the first started service of the given class, as the system would. */
    private <T extends Service> T run(Class<T> type) {
        // A class that was never started gives null, and nothing is run.
        Intent intent = started(type);
        if (intent == null) {
            return null;
        }
        // Removing the intent means a second run of the same class takes that class's next queued
        // start.
        started.remove(intent);
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected network of the given type as the active one; the
        // receivers read it when the broadcast arrives.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    /** Fires the scheduled alarm that names the receiver. */
    private void fire(Class<?> receiver) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires every scheduled alarm whose pending intent targets the receiver, then idles the
        // main looper so its broadcast and the services it starts are processed.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the app's task notification, or null. */
    private String notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's task notification is looked up by this id; null means it has not been posted
        // yet.
        Notification n = shadowOf(nm).getNotification(2001);
        return n == null ? null : shadowOf(n).getContentText().toString();
    }

    /** What the backend holds, asked as the app's user. */
    private static String backend(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.baseUrl() + path).openConnection();
        // The request carries the app user's current token, so it sees what that user may see.
        c.setRequestProperty("Authorization", "Bearer " + App.getToken());
        // Codes of 400 and above are read from the error stream, so a refused query returns its
        // body instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The outgoing-call broadcast the phone sends before the call goes off-hook. */
    private void dial(String number) {
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        // Idling delivers the broadcast to the receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call state as the phone reports it: to the listeners and as the PHONE_STATE broadcast. */
    private void callState(int state, String number) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow's call state reaches registered listeners, while the broadcast below reaches
        // manifest receivers.
        shadowOf(tm).setCallState(state, number);
        // Indexed by the TelephonyManager state: CALL_STATE_IDLE is 0, RINGING 1 and OFFHOOK 2, so
        // for example OFFHOOK picks EXTRA_STATE_OFFHOOK.
        String[] names = {TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK};
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, names[state]).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's call log row of the call just made. */
    private void callLog(String number, int type, int seconds) {
        ContentValues row = new ContentValues();
        row.put(CallLog.Calls.NUMBER, number);
        row.put(CallLog.Calls.TYPE, type);
        row.put(CallLog.Calls.DURATION, seconds);
        // The row is stamped with the current time, so it is the newest row in the call log.
        row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, row);
    }

    /** The customer window shown over the screens, or null. */
    private View window() {
        // Looks through every view added to the window manager; the customer window is found by
        // either its max or its min name view.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.text_view_customer_window_max_name) != null
                    || v.findViewById(R.id.text_view_customer_window_min_name) != null) {
                return v;
            }
        }
        return null;
    }

    /** After the hang-up, the history form the app opened, started as the system would. */
    private HistoryFormScreen historyForm(String reason) throws Exception {
        // Advances the clock 2 s so any delayed start after hang-up has happened, then expects the
        // next started activity to be the history form with the given reason.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HistoryFormScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals(reason, intent.getStringExtra("key_reason"));
        // The form is built from the very intent the app started, so its key_id and key_reason
        // extras are the app's own.
        HistoryFormScreen form = Robolectric.buildActivity(HistoryFormScreen.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return form;
    }

    /** The row of the task list on MainScreen naming the customer, or null. */
    private View taskRow(String name) {
        // Climbs from the matching name text view to the view whose parent is the ListView, which
        // is the list row; if no name matches, t is null and null is returned.
        TextView t = find(main.getWindow().getDecorView(), R.id.text_view_retouch_task_list_item_name, name);
        View row = t;
        while (row != null && !(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static TextView find(View v, int id, String text) {
        // Depth-first search that returns the first TextView with both the id and the exact text,
        // checking children in their order.
        if (v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), id, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // The view must exist and be a TextView, or the cast or the getText call fails the test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
