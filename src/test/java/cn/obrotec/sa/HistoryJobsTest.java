/*
 * UI-level Robolectric tests of the contact history form. Each test logs in through the real
 * screens, opens a customer or a task, fills the form by tapping views and answering dialogs,
 * saves it, and then reads what the test backend stored, over HTTP with the logged-in token, and
 * what the phone database holds. The first group sends one record of each kind, the second checks
 * refused inputs and locked outcomes, and the third covers the history list row, the history tab,
 * the recording player and choices that are undone. The helpers mirror a user's actions: next
 * waits for a started activity and starts it through TestHost, pickDate answers the latest date
 * dialog, press taps a dialog button and idles, and find walks the visible views by text or class.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.obrotec.sa.app.service.base.DictAppService;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.User;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.InsuranceCompanyService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.base.TrackStateService;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.CustomerInfoScreen;
import cn.obrotec.sa.ui.CustomerSearchListScreen;
import cn.obrotec.sa.ui.HistoryFormScreen;
import cn.obrotec.sa.ui.LoginScreen;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.ui.adapter.HistoryListAdapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 8, the contact history form (J21-J26): each kind of record from the app's start to the backend, then the
 * rules the form rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    // ---- the five kinds of record ----

    @Test
    public void manualNoteWithNextCallAndVisitDates() throws Exception {
        // A record added from the customer detail starts with the note label, as the reason check
        // below shows.
        CustomerInfoScreen info = openCustomer(logIn(), "王强");
        HistoryFormScreen form = addRecord(info);
        type(form, R.id.edit_text_history_form_screen_content, "约了下周到店");
        form.findViewById(R.id.relative_layout_history_form_screen_retouch_task).performClick();
        // pickDate returns midnight of the chosen day, which is the value the form must send.
        Date retouchOn = pickDate(2);
        form.findViewById(R.id.relative_layout_history_form_screen_arrive_task).performClick();
        Date visitOn = pickDate(5);
        assertEquals(Constants.SDF_YMD.format(visitOn), text(form, R.id.text_view_history_form_screen_arrive_task_date));
        History local = save(form);

        // RESULT_OK is what the detail receives below when it reloads its history list.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // isSync is already true when save returns, so the upload finished before the form closed.
        assertTrue(local.getIsSync());
        JsonObject sent = remoteHistory("c101", local.getRemoteId());
        assertEquals("备注", str(sent, "reason"));
        assertEquals("约了下周到店", str(sent, "description"));
        // Both dates go to the backend as epoch milliseconds equal to the midnights the dialogs
        // were given.
        assertEquals(retouchOn.getTime(), sent.get("retouchOn").getAsLong());
        assertEquals(visitOn.getTime(), sent.get("shopVisitOn").getAsLong());
        // the customer was refreshed from the backend, and the detail shows the note
        assertEquals(2, CustomerService.getInstance().getByRemoteIdOwn("c101").getHistoryCount().intValue());
        // Handing the form's result back to the detail makes it reload; the new note must then
        // show there.
        shadowOf(info).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
        assertTrue(TestHost.idleUntil(() -> find(info, "约了下周到店") != null));
    }

    @Test
    public void shopVisitConfirmFromTheTaskList() throws Exception {
        MainScreen main = logIn();
        // Switches the task list to visit tasks, whose rows carry the confirm button.
        main.findViewById(R.id.radio_button_task_fragment_arrive).performClick();
        View row = around(waitFor(main, "孙伟"), R.id.image_button_arrive_task_list_item_confirm);
        row.findViewById(R.id.image_button_arrive_task_list_item_confirm).performClick();
        HistoryFormScreen form = next(main, HistoryFormScreen.class);
        // The form is opened with the id of the visit task it confirms; the record must send that
        // same id.
        String taskId = form.getIntent().getStringExtra("key_arrive_task_id");
        type(form, R.id.edit_text_history_form_screen_content, "到店看了报价");
        form.findViewById(R.id.relative_layout_history_form_screen_willing).performClick();
        assertEquals("意向成交", text(form, R.id.text_view_history_form_screen_willing));
        History local = save(form);

        JsonObject sent = remoteHistory("c105", local.getRemoteId());
        // A record opened from a visit task is labelled 到店 and carries the task id as
        // shopVisitTaskId.
        assertEquals("到店", str(sent, "reason"));
        assertEquals(taskId, str(sent, "shopVisitTaskId"));
        assertTrue(sent.getAsJsonObject("changes").get("isWillingDeal").getAsBoolean());
        // Choosing willing also changes the customer's status on the backend.
        assertEquals("意向成交", str(backend("/ass/customer/querybyid/c105"), "status"));
        // it ends in the customer detail, and the task list no longer offers the visit
        assertEquals(5, shadowOf(form).getResultCode());
        assertEquals(CustomerInfoScreen.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The confirmed customer's row disappears while another customer's row stays, so the list
        // was reloaded, not emptied.
        assertTrue(TestHost.idleUntil(() -> find(main, "孙伟") == null && find(main, "刘芳") != null));
    }

    @Test
    public void afterCallRecordWithTrackStatusAndRecording() throws Exception {
        logIn();
        // A connected Wi-Fi network is reported before the form opens; the wait below expects the
        // recording to be synced during the test.
        setWifi(true);
        Customer customer = CustomerService.getInstance().getByPhone("13900000106");
        // A stored call with a four-byte recording file, as saved after a phone call.
        History call = callHistory(customer, "rec-test.amr", new byte[]{1, 2, 3, 4});
        // The form is opened on the stored record by its local id, with the reason value of an
        // outgoing call.
        Intent intent = new Intent(TestHost.app(), HistoryFormScreen.class)
                .putExtra("key_id", call.getId().longValue()).putExtra("key_reason", "value_reason_out");
        HistoryFormScreen form = Robolectric.buildActivity(HistoryFormScreen.class, intent).setup().get();
        // Waits for both the recording's sync and the five track states, since the chooser lists
        // those states.
        assertTrue(TestHost.idleUntil(() -> VoiceRecordService.getInstance().load("rec-test.amr").getIsSync()
                && TrackStateService.getInstance().loadAll().size() == 5));
        form.findViewById(R.id.relative_layout_history_form_screen_track_status).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("未联系", "首次联系", "犹豫中", "无人接听", "已报价"),
                Arrays.asList(trackItems(choice)));
        // Index 4 is the last of the five states listed above.
        shadowOf(choice).clickOnItem(4);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("已报价", text(form, R.id.text_view_history_form_screen_track_status));
        type(form, R.id.edit_text_history_form_screen_content, "报了价，客户考虑");
        History local = save(form);

        JsonObject sent = remoteHistory("c106", local.getRemoteId());
        // The label comes from the reason extra: an outgoing call is sent as 去电.
        assertEquals("去电", str(sent, "reason"));
        assertEquals("已报价", str(sent, "trackState"));
        JsonObject voice = sent.getAsJsonObject("voiceRecord");
        assertEquals("rec-test.amr", str(voice, "name"));
        // Downloading the recording's play URL returns the same four bytes, so the file was
        // uploaded whole.
        assertEquals(Arrays.toString(new byte[]{1, 2, 3, 4}), Arrays.toString(download(str(voice, "playurl"))));
        assertEquals("已报价", str(backend("/ass/customer/querybyid/c106"), "status"));
        assertEquals(CustomerInfoScreen.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dealWithInsuranceRenewal() throws Exception {
        HistoryFormScreen form = addRecord(openCustomer(logIn(), "王强"));
        // Switches the label to 到店; outcomes are refused while the label is the note.
        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        form.findViewById(R.id.relative_layout_history_form_screen_deal).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择保险公司", shadowOf(dialog).getTitle());
        // The renewal dialog shows the customer's car number and car type.
        assertEquals("京A10101 速腾", text(dialog, R.id.text_view_insurance_renewal_dialog_car_info));
        assertTrue(TestHost.idleUntil(() -> InsuranceCompanyService.getInstance().loadOwn().size() == 3));
        dialog.findViewById(R.id.text_view_insurance_renewal_dialog_insurance_company).performClick();
        ListView insurers = (ListView) popup().getContentView().findViewById(R.id.lv_pop);
        assertEquals(3, insurers.getCount());
        // Position 1 picks the second of the three insurers.
        insurers.performItemClick(null, 1, 1);
        assertEquals("平安保险", text(dialog, R.id.text_view_insurance_renewal_dialog_insurance_company));
        dialog.findViewById(R.id.text_view_insurance_renewal_dialog_expire_on).performClick();
        Date expireOn = pickDate(300);
        type(dialog, R.id.edit_text_track_state_insurance_premium, "4300");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The wait's result is ignored; the next line checks that the dialog closed.
        TestHost.idleUntil(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
        // The form shows the insurer and the policy end date on two lines.
        assertEquals("平安保险\n" + Constants.SDF_YMD.format(expireOn), text(form, R.id.text_view_history_form_screen_deal_insurance));
        History local = save(form);

        JsonObject changes = remoteHistory("c101", local.getRemoteId()).getAsJsonObject("changes");
        assertTrue(changes.get("isDeal").getAsBoolean());
        assertEquals("平安保险", str(changes, "dealType"));
        // str returns a JSON number as its text, so a price sent as 4300 reads as "4300" here.
        assertEquals("4300", str(changes, "dealPrice"));
        assertEquals(expireOn.getTime(), changes.get("expireOn").getAsLong());
        // The first policy the backend lists for the customer is the renewal, tied to the
        // customer's car and the chosen insurer.
        JsonObject renewed = backend("/ass/assurance/query/c101").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals("京A10101", str(renewed, "carNo"));
        assertEquals("平安保险", str(renewed, "buyFrom"));
        assertEquals("已续保", str(backend("/ass/customer/querybyid/c101"), "status"));
        // The phone's copy of the customer carries the new state as well as the backend.
        assertEquals("已续保", CustomerService.getInstance().getByRemoteIdOwn("c101").getLatestTrackState());
    }

    @Test
    public void lostWithReasonAndRemark() throws Exception {
        HistoryFormScreen form = addRecord(openCustomer(logIn(), "冯雪"));
        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        form.findViewById(R.id.relative_layout_history_form_screen_lose_reason).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("战败原因", shadowOf(dialog).getTitle());
        GridView reasons = (GridView) dialog.findViewById(R.id.grid_view_lose_reason_dialog_check_box_list);
        // The lose reasons load asynchronously; the dialog is used only once all five are shown.
        assertTrue(TestHost.idleUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 5));
        // Position 4 is the last of the five reasons.
        reasons.performItemClick(null, 4, 4);
        type(dialog, R.id.edit_text_lose_reason_dialog, "换了号码");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The form shows the reason with the remark in brackets; the record sends them as separate
        // fields.
        assertEquals("联系不上(换了号码)", text(form, R.id.text_view_history_form_screen_lose_reason));
        History local = save(form);

        JsonObject sent = remoteHistory("c109", local.getRemoteId());
        assertEquals("申请战败", str(sent, "trackState"));
        assertTrue(sent.getAsJsonObject("changes").get("isLost").getAsBoolean());
        assertEquals("联系不上", str(sent.getAsJsonObject("changes"), "loseReason"));
        assertEquals("换了号码", str(sent.getAsJsonObject("changes"), "loseRemark"));
        assertEquals("申请战败", str(backend("/ass/customer/querybyid/c109"), "status"));
    }

    // ---- the rules these rest on ----

    /** Empty content (with the code's message per label), past dates, a missing premium or lose reason. */
    @Test
    public void refusedInputsSendNothing() throws Exception {
        HistoryFormScreen form = addRecord(openCustomer(logIn(), "王强"));
        // Saving an empty note is refused with the note's message; after switching the label to 到店
        // the message changes.
        form.findViewById(R.id.button_history_form_screen_save).performClick();
        assertEquals("备注内容不能为空", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        form.findViewById(R.id.button_history_form_screen_save).performClick();
        assertEquals("请输入商谈内容", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.relative_layout_history_form_screen_retouch_task).performClick();
        AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        // Yesterday is refused: a toast shows, the date dialog stays open and no date is shown on
        // the form.
        pickDate(-1);
        assertEquals("不能选择今日之前的日期！", ShadowToast.getTextOfLatestToast());
        assertTrue(date.isShowing());
        assertEquals("", text(form, R.id.text_view_history_form_screen_retouch_task_date));
        // The refused dialog is still open and has to be closed by hand.
        date.dismiss();

        form.findViewById(R.id.relative_layout_history_form_screen_deal).performClick();
        AlertDialog deal = ShadowAlertDialog.getLatestAlertDialog();
        // An empty premium keeps the renewal dialog open with a toast; cancel then closes it.
        type(deal, R.id.edit_text_track_state_insurance_premium, "");
        press(deal, DialogInterface.BUTTON_POSITIVE);
        assertEquals("请输入保费", ShadowToast.getTextOfLatestToast());
        assertTrue(deal.isShowing());
        press(deal, DialogInterface.BUTTON_NEGATIVE);

        form.findViewById(R.id.relative_layout_history_form_screen_lose_reason).performClick();
        AlertDialog lose = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without any reason ticked is refused and the dialog stays.
        press(lose, DialogInterface.BUTTON_POSITIVE);
        assertEquals("请选择流失原因", ShadowToast.getTextOfLatestToast());
        assertTrue(lose.isShowing());

        assertFalse(form.isFinishing());
        // The backend still holds only the one record this customer started with.
        assertEquals(1, backend("/ass/history/query/c101").get("totalCount").getAsInt());
    }

    /** A note carries no outcome; one outcome locks the others; the customer's state locks its own outcome. */
    @Test
    public void outcomesLockByLabelRecordAndCustomerState() throws Exception {
        MainScreen main = logIn();
        HistoryFormScreen form = addRecord(openCustomer(main, "王强"));
        // With the note label every outcome is refused, each with its own message.
        form.findViewById(R.id.relative_layout_history_form_screen_track_status).performClick();
        assertEquals("当前类型为\"备注\",不能选择跟踪状态", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.relative_layout_history_form_screen_willing).performClick();
        assertEquals("当前类型为备注，不能选择意向成交", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.relative_layout_history_form_screen_deal).performClick();
        assertEquals("当前类型为备注，不能选择续保成交", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.relative_layout_history_form_screen_lose_reason).performClick();
        assertEquals("当前类型为备注，不能选择申请战败", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        // Willing is chosen first; the latest dialog is then taken as the baseline for the next
        // check.
        form.findViewById(R.id.relative_layout_history_form_screen_willing).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Another outcome is refused while willing is chosen, and no new dialog opens.
        form.findViewById(R.id.relative_layout_history_form_screen_deal).performClick();
        assertEquals("当前状态是意向成交，您不能进行此操作", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // A second tap on willing clears it.
        form.findViewById(R.id.relative_layout_history_form_screen_willing).performClick();
        assertEquals("", text(form, R.id.text_view_history_form_screen_willing));

        // 刘芳 already intends to deal: willing stays locked on her shop-visit record
        form.finish();
        main.findViewById(R.id.radio_button_task_fragment_arrive).performClick();
        View row = around(waitFor(main, "刘芳"), R.id.image_button_arrive_task_list_item_confirm);
        row.findViewById(R.id.image_button_arrive_task_list_item_confirm).performClick();
        // This customer already intends to deal, so tapping willing on her visit record leaves it
        // blank.
        HistoryFormScreen visit = next(main, HistoryFormScreen.class);
        visit.findViewById(R.id.relative_layout_history_form_screen_willing).performClick();
        assertEquals("", text(visit, R.id.text_view_history_form_screen_willing));
    }

    /** Another consultant's customer (found by the search): dates, outcomes and the 到店 label stay locked. */
    @Test
    public void anotherConsultantsCustomerIsLocked() throws Exception {
        MainScreen main = logIn();
        main.findViewById(R.id.image_button_main_screen_search).performClick();
        CustomerSearchListScreen search = next(main, CustomerSearchListScreen.class);
        // Waits for the first list to load, so the check below sees the search's result and not an
        // empty list that has not loaded yet.
        waitFor(search, "王强");
        type(search, R.id.edit_text_customer_search_list_screen_search_data, "13900000201");
        // Lets the handling of the typed text run on the main looper for 200 ms before the list is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(TestHost.idleUntil(() -> find(search, "王强") == null));
        // The search button queries the number that was typed, which finds a customer of another
        // consultant.
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        View row = around(waitFor(search, "高远"), R.id.linear_layout_customer_search_list_item_info);
        row.findViewById(R.id.linear_layout_customer_search_list_item_info).performClick();
        HistoryFormScreen form = addRecord(next(search, CustomerInfoScreen.class));
        // Baselines: a locked control must open no dialog and show no toast.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        int toasts = ShadowToast.shownToastCount();
        for (int id : new int[]{R.id.relative_layout_history_form_screen_retouch_task,
                R.id.relative_layout_history_form_screen_arrive_task, R.id.image_view_history_form_screen_arrive,
                R.id.relative_layout_history_form_screen_track_status, R.id.relative_layout_history_form_screen_deal,
                R.id.relative_layout_history_form_screen_lose_reason}) {
            // Each date, label and outcome control is tapped in turn; all of them stay silent.
            form.findViewById(id).performClick();
        }
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(toasts, ShadowToast.shownToastCount());
        // still a note: content alone saves it
        type(form, R.id.edit_text_history_form_screen_content, "代同事记录");
        History local = save(form);
        assertEquals("备注", str(remoteHistory("c201", local.getRemoteId()), "reason"));
    }

    /**
     * Offline: the renewal dialog offers the insurers the dictionary sync stored (the backend pages them), and the
     * record is kept on the phone unsynced with the code's message.
     */
    @Test
    public void offlineDealUsesStoredInsurersAndKeepsTheRecordUnsynced() throws Exception {
        HistoryFormScreen form = addRecord(openCustomer(logIn(), "王强"));
        // The dictionary service stores the insurers on the phone while the backend is still up.
        Robolectric.buildService(DictAppService.class).create().startCommand(0, 1);
        assertTrue(TestHost.idleUntil(() -> InsuranceCompanyService.getInstance().loadOwn().size() == 3));
        // From here on every backend call fails.
        TestHost.stopBackend();
        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        form.findViewById(R.id.relative_layout_history_form_screen_deal).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Idles at least 500 ms of wall time after the dialog opens, so the work it started on
        // opening has run before the insurer list is read.
        final long asked = System.currentTimeMillis();
        TestHost.idleUntil(() -> System.currentTimeMillis() > asked + 500);
        dialog.findViewById(R.id.text_view_insurance_renewal_dialog_insurance_company).performClick();
        ListView insurers = (ListView) popup().getContentView().findViewById(R.id.lv_pop);
        assertEquals(3, insurers.getCount());
        // Position 2 is the third stored insurer.
        insurers.performItemClick(null, 2, 2);
        type(dialog, R.id.edit_text_track_state_insurance_premium, "5000");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        History local = save(form);

        // The failed upload is reported with this message and the form still closes.
        assertEquals("保存成功，暂存在手机，稍后自动尝试再次上传", ShadowToast.getTextOfLatestToast());
        assertFalse(local.getIsSync());
        // No remote id, since the backend never answered.
        assertNull(local.getRemoteId());
        assertEquals("太平洋保险", local.getDealType());
        assertEquals(5000, local.getDealPrice().intValue());
        // The customer is marked unsynced too, together with its record.
        assertFalse(CustomerService.getInstance().getByRemoteIdOwn("c101").getIsSync());
    }

    // ---- issue 24: the history list, the form's outcomes, the lose reasons ----

    /** A recycled row shows the next item's author, an empty time, its recording's length and its text. */
    @Test
    public void recycledHistoryRowShowsTheNextItemsOwnFields() throws Exception {
        // This test needs no screen, only a logged-in user and stored records.
        TestHost.freshStart();
        TestHost.login("zhangsan", "123456");
        // The own record has a contact time and a track state but empty text; the colleague's
        // record has a recording, text and no contact time.
        History own = new History();
        own.setUser(App.getCurrentUser());
        own.setContactOn(new Date());
        own.setTrackState("首次联系");
        own.setDescription("");
        User colleague = new User();
        colleague.setId("u2");
        colleague.setName("李四");
        VoiceRecord voice = new VoiceRecord();
        voice.setName("rec-row.amr");
        voice.setDuration(125);
        History theirs = new History();
        theirs.setUser(colleague);
        theirs.setVoiceRecord(voice);
        theirs.setDescription("客户要报价");
        HistoryService.getInstance().save(own);
        HistoryService.getInstance().save(theirs);
        HistoryListAdapter adapter = new HistoryListAdapter(TestHost.app(), Arrays.asList(own, theirs));
        // Row 1 is built on the view made for row 0, so every field the first item set must be
        // overwritten.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals("李四", shown(row, R.id.text_view_history_list_item_name));
        // shown gives null for a hidden view, so "" means the time is visible and empty, since the
        // colleague's record has no contact time.
        assertEquals("", shown(row, R.id.text_view_history_list_item_create_on_date));
        assertEquals("", shown(row, R.id.text_view_history_list_item_create_on_time));
        // 125 seconds are shown as 2 minutes 5 seconds.
        assertEquals("2' 5''", shown(row, R.id.text_view_history_list_item_duration));
        assertEquals("客户要报价", shown(row, R.id.text_view_history_list_item_description));
    }

    /** The history tab ends its loading: 黄磊 has no records (无数据), a customer not yet on the server shows his own. */
    @Test
    public void historyTabShowsNoDataOrTheRecordsOnThePhone() throws Exception {
        logIn();
        // This customer has no records on the backend, and the history tab ends on the no-data
        // text.
        waitFor(customerInfo(stored("c113")).get(), "无数据");
        // A customer never sent to the server, with a note stored only on the phone; its tab must
        // show that note.
        Customer local = new Customer();
        local.setName("赵六");
        local.setPhone("13700000006");
        local.setConsultantId(App.getCurrentUser().getId());
        local.setIsSync(false);
        CustomerService.getInstance().save(local);
        History note = new History();
        note.setCustomer(local);
        note.setUser(App.getCurrentUser());
        note.setReason("备注");
        note.setDescription("新客户，下周回访");
        HistoryService.getInstance().save(note);
        waitFor(customerInfo(local).get(), "新客户，下周回访");
    }

    /** A recording is prepared without holding the screen; the screen's end releases the player. */
    @Test
    public void recordingLoadsWithoutHoldingTheScreenAndEndsWithIt() throws Exception {
        logIn();
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, to check the first one below.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<CustomerInfoScreen> info = customerInfo(stored("c102"));
        View row = waitFor(info.get(), "客户有意向续保，想了解报价");
        String url = VoiceRecordService.getInstance().load("rec_13900000102_1.wav").getPlayUrl();
        // Registers the recording's URL with a 6000 ms duration and a 3000 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 3000));
        ListView list = (ListView) info.get().findViewById(R.id.list_view_history_list_fragment_history);
        long tapped = SystemClock.uptimeMillis();
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The tap must return before the 3000 ms preparation delay has passed on the looper clock,
        // so preparing does not block the main thread.
        assertTrue(SystemClock.uptimeMillis() - tapped < 3000);
        // Once the delay has passed, the player is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(players.get(0).isPlaying());
        info.pause().stop().destroy();
        // Destroying the detail releases the player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** A reason tapped twice is no reason, a premium with cents is refused, a remark drops a confirmed track status. */
    @Test
    public void undoneOutcomeChoicesLeaveNothingBehind() throws Exception {
        HistoryFormScreen form = addRecord(openCustomer(logIn(), "王强"));
        assertTrue(TestHost.idleUntil(() -> TrackStateService.getInstance().loadAll().size() == 5));
        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        form.findViewById(R.id.relative_layout_history_form_screen_lose_reason).performClick();
        AlertDialog lose = ShadowAlertDialog.getLatestAlertDialog();
        GridView reasons = (GridView) lose.findViewById(R.id.grid_view_lose_reason_dialog_check_box_list);
        assertTrue(TestHost.idleUntil(() -> reasons.getAdapter() != null && reasons.getAdapter().getCount() == 5));
        reasons.performItemClick(null, 4, 4);
        // Tapping the same reason twice unticks it, so the confirm below is refused and the dialog
        // stays.
        reasons.performItemClick(null, 4, 4);
        press(lose, DialogInterface.BUTTON_POSITIVE);
        assertTrue(lose.isShowing());
        press(lose, DialogInterface.BUTTON_NEGATIVE);

        form.findViewById(R.id.relative_layout_history_form_screen_deal).performClick();
        AlertDialog deal = ShadowAlertDialog.getLatestAlertDialog();
        // A premium with a fractional part is refused and the dialog stays.
        type(deal, R.id.edit_text_track_state_insurance_premium, "4300.5");
        press(deal, DialogInterface.BUTTON_POSITIVE);
        assertTrue(deal.isShowing());
        press(deal, DialogInterface.BUTTON_NEGATIVE);

        form.findViewById(R.id.relative_layout_history_form_screen_track_status).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(4);
        press(choice, DialogInterface.BUTTON_POSITIVE);
        assertEquals("已报价", text(form, R.id.text_view_history_form_screen_track_status));
        // Switching back to the note label must drop the track status chosen and confirmed just
        // before.
        form.findViewById(R.id.image_view_history_form_screen_remark).performClick();
        type(form, R.id.edit_text_history_form_screen_content, "只记一笔");
        JsonObject sent = remoteHistory("c101", save(form).getRemoteId());
        assertEquals("备注", str(sent, "reason"));
        assertNull(str(sent, "trackState"));
        JsonObject changes = sent.getAsJsonObject("changes");
        // Neither outcome flag reaches the backend.
        assertFalse(changes.has("isLost") || changes.has("isDeal"));
    }

    /** A status tapped in the chooser and left with back is not saved over the 意向成交 chosen after it. */
    @Test
    public void trackStatusLeftWithBackIsNotSaved() throws Exception {
        HistoryFormScreen form = addRecord(openCustomer(logIn(), "王强"));
        assertTrue(TestHost.idleUntil(() -> TrackStateService.getInstance().loadAll().size() == 5));
        form.findViewById(R.id.image_view_history_form_screen_arrive).performClick();
        form.findViewById(R.id.relative_layout_history_form_screen_track_status).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(4);
        // Leaving with back after tapping a state must not keep it; the willing outcome chosen
        // next sets the track state.
        choice.onBackPressed();
        form.findViewById(R.id.relative_layout_history_form_screen_willing).performClick();
        assertEquals("意向成交", str(remoteHistory("c101", save(form).getRemoteId()), "trackState"));
    }

    /** A stored record opened by its id shows its content, and a save without retyping keeps it. */
    @Test
    public void recordOpenedByIdKeepsItsContent() throws Exception {
        logIn();
        History call = callHistory(CustomerService.getInstance().getByPhone("13900000101"), "rec-kept.amr", new byte[]{1});
        // The description is stored before the form opens, so the form must read it from the
        // stored record.
        call.setDescription("客户说晚点回电");
        HistoryService.getInstance().save(call);
        Intent intent = new Intent(TestHost.app(), HistoryFormScreen.class)
                .putExtra("key_id", call.getId().longValue()).putExtra("key_reason", "value_reason_out");
        HistoryFormScreen form = Robolectric.buildActivity(HistoryFormScreen.class, intent).setup().get();
        assertEquals("客户说晚点回电", text(form, R.id.edit_text_history_form_screen_content));
        save(form);
        // A save without typing keeps the loaded text instead of writing an empty one.
        assertEquals("客户说晚点回电", HistoryService.getInstance().load(call.getId()).getDescription());
    }

    // ---- helpers: the app's start and the taps a user makes ----

    /** MainScreen → LoginScreen → zhangsan logs in → the new MainScreen with its phone tasks. */
    private static MainScreen logIn() throws Exception {
        TestHost.freshStart();
        // With no one logged in, the first MainScreen starts the LoginScreen.
        ActivityController<MainScreen> first = Robolectric.buildActivity(MainScreen.class).setup();
        LoginScreen login = next(first.get(), LoginScreen.class);
        type(login, R.id.edit_text_login_screen_user_name, "zhangsan");
        type(login, R.id.edit_text_login_screen_password, "123456");
        login.findViewById(R.id.button_login_screen_submit).performClick();
        MainScreen main = next(login, MainScreen.class);
        // the new MainScreen clears the task (FLAG_ACTIVITY_CLEAR_TASK): the system ends the first one
        first.pause().stop().destroy();
        // Waits until TestHost.showFirstTasks(main) returns true and the first customer's row
        // shows in the phone tasks.
        assertTrue(TestHost.idleUntil(() -> TestHost.showFirstTasks(main) && find(main, "王强") != null));
        return main;
    }

    /** Taps a customer's row in the phone task list. */
    private static CustomerInfoScreen openCustomer(MainScreen main, String name) throws Exception {
        // around climbs from the name to the row that holds the info area, which is then tapped.
        around(waitFor(main, name), R.id.linear_layout_retouch_task_list_item_info)
                .findViewById(R.id.linear_layout_retouch_task_list_item_info).performClick();
        return next(main, CustomerInfoScreen.class);
    }

    /** The customer as the backend holds him, stored on the phone as the app's lists store him. */
    private static Customer stored(String remoteId) throws Exception {
        // Converts the backend's JSON through the same DTO the lists use and saves it, which gives
        // the customer a local id.
        Customer customer = Constants.GSON_SDF.fromJson(backend("/ass/customer/querybyid/" + remoteId), CustomerDTO.class).toCustomer();
        CustomerService.getInstance().save(customer);
        return customer;
    }

    /** The customer's detail, as the lists open it. */
    private static ActivityController<CustomerInfoScreen> customerInfo(Customer customer) {
        // The detail takes the local id, not the remote one.
        Intent intent = new Intent(TestHost.app(), CustomerInfoScreen.class).putExtra("key_customer_id", customer.getId().longValue());
        return Robolectric.buildActivity(CustomerInfoScreen.class, intent).setup();
    }

    /** The detail's 新增记录 on the history tab. */
    private static HistoryFormScreen addRecord(CustomerInfoScreen info) throws Exception {
        info.findViewById(R.id.text_view_customer_info_screen_history_add).performClick();
        return next(info, HistoryFormScreen.class);
    }

    /** Taps save, waits until the form closes, and returns the record as stored on the phone. */
    private static History save(final HistoryFormScreen form) throws Exception {
        form.findViewById(R.id.button_history_form_screen_save).performClick();
        // Saving is asynchronous; the form closes only after the save has run.
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        List<History> all = HistoryService.getInstance().loadAll();
        // Takes the last record loadAll returns as the one just saved, so no other record may be
        // stored between the save and this call.
        return all.get(all.size() - 1);
    }

    private static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        // Waits until the activity has asked to start another one, then TestHost.startNext builds
        // that one.
        assertTrue(TestHost.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null));
        return TestHost.startNext(from, type);
    }

    /** Answers the date dialog showing with the day the given number of days from today. */
    private static Date pickDate(int days) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Searches the date dialog's window for its DatePicker.
        DatePicker picker = (DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class);
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Calendar's months are zero-based, as DatePicker.updateDate expects.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The result is midnight of the picked day in the default time zone; for -1 that is
        // yesterday at 00:00.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** Taps a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        // Idles the main looper so the button's work has run before the caller checks anything.
        TestHost.idleUntil(() -> true);
    }

    private static String[] trackItems(AlertDialog choice) {
        String[] items = new String[choice.getListView().getCount()];
        for (int i = 0; i < items.length; i++) {
            // The text of each item as the chooser's list holds it, in list order.
            items[i] = String.valueOf(choice.getListView().getItemAtPosition(i));
        }
        return items;
    }

    private static PopupWindow popup() {
        // The popup the app showed last, such as the insurer list.
        return shadowOf((android.app.Application) TestHost.app()).getLatestPopupWindow();
    }

    private static void type(Object screen, int id, String text) {
        // Works on an Activity or an AlertDialog; any other type fails the cast.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id);
        ((EditText) view).setText(text);
    }

    private static String text(Object screen, int id) {
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The text of a view that shows, or null. */
    private static String shown(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        // INVISIBLE and GONE both count as not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static View waitFor(final Activity screen, final String text) throws Exception {
        // The expected text is the failure message.
        assertTrue(text, TestHost.idleUntil(() -> find(screen, text) != null));
        return find(screen, text);
    }

    private static View find(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text);
    }

    private static View find(View view, Object what) {
        // A hidden view hides its whole subtree, so text in a hidden part of the screen is never
        // found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A Class matches any instance of it; anything else must equal a TextView's full text. The
        // search is depth-first and returns the first match in child order.
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && what.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The nearest ancestor of a view that holds the view with the given id (a list row). */
    private static View around(View view, int id) {
        // Climbs parents until one contains the id, which for a list item is its row.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    // ---- helpers: the phone's state and the backend ----

    /** A finished call as PhoneFirstAppService.saveCall stores it: a recording file, its VoiceRecord and the History. */
    private static History callHistory(Customer customer, String voiceName, byte[] recording) throws Exception {
        new File(Constants.BASE_PATH).mkdirs();
        // The recording is written where the app looks for it, under Constants.BASE_PATH with the
        // recording's name.
        try (FileOutputStream out = new FileOutputStream(Constants.BASE_PATH + voiceName)) {
            out.write(recording);
        }
        VoiceRecord voiceRecord = new VoiceRecord();
        voiceRecord.setName(voiceName);
        voiceRecord.setDuration(35);
        // Neither uploaded nor synced, as after a call that has not yet been sent.
        voiceRecord.setIsUploaded(false);
        voiceRecord.setIsSync(false);
        VoiceRecordService.getInstance().save(voiceRecord);
        History history = new History();
        history.setVoiceRecord(voiceRecord);
        history.setReason("去电");
        history.setCustomer(customer);
        history.setRemoteCustomerId(customer.getRemoteId());
        history.setUser(App.getCurrentUser());
        history.setUserPhone(App.getCurrentUser().getPhone());
        history.setCustomerPhone(customer.getPhone());
        history.setContactOn(new Date());
        history.setIsSync(false);
        HistoryService.getInstance().save(history);
        return history;
    }

    private static void setWifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) TestHost.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The network is reported connected either way; only its type switches between Wi-Fi and
        // mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The customer's history with the given id, as the backend lists it. */
    private static JsonObject remoteHistory(String customerId, String id) throws Exception {
        // An unsynced record has no remote id, so it fails here before the backend is read.
        assertNotNull(id);
        for (JsonElement e : backend("/ass/history/query/" + customerId).getAsJsonArray("data")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no history " + id + " at the backend");
    }

    private static JsonObject backend(String path) throws Exception {
        // The backend's reply is read as UTF-8 and parsed as a JSON object.
        return JsonParser.parseString(new String(download(TestHost.baseUrl() + path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The backend is read with the logged-in user's token, as the app's own calls are.
        conn.setRequestProperty("Authorization", "Bearer " + App.getToken());
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static String str(JsonObject o, String key) {
        // Absent keys and JSON nulls both give null; a number gives its text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
