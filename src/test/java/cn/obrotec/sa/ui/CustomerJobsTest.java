/*
 * Robolectric tests that drive the customer screens from a cold start. Each test resets the
 * backend and the app's cached state with TestHost.freshStart and logs in through the real login
 * screen. It then clicks, types and idles the main looper until background replies land. Screens
 * are chained by reading the intent one activity started and building that activity with open;
 * results go back to the parent through returnTo. Outcomes are checked on the views, in the local
 * DAO services, and on the backend through a separate HTTP session (backend, get, read). The last
 * tests pin down validation messages, offline saves, recycled list rows and the ordering of
 * overlapping searches.
 */
package cn.obrotec.sa.ui;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.obrotec.sa.App;
import cn.obrotec.sa.TestHost;
import cn.obrotec.sa.app.service.lead.CustomerAppService;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.service.R;
import cn.obrotec.sa.service.base.InsuranceCompanyService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.ui.adapter.CustomerDealListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerExpireListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerLoseListAdapter;
import cn.obrotec.sa.ui.adapter.CustomerWillingListAdapter;
import cn.obrotec.sa.ui.fragment.HistoryListFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import contacts.ContactsStandIn;

import de.greenrobot.dao.AbstractDao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 7, the customer jobs, driven from the app's start: add by form or from contacts, search, edit, detail with
 * histories, recordings and insurance rows, add an insurance record; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomerJobsTest {

    // ---- jobs

    @Test
    public void customerCreatedByFormIsListedAndOnTheBackend() throws Exception {
        // Must come first in every test that logs in: it clears the cached database, user and
        // service singletons and reseeds the backend, so nothing stored by an earlier test can
        // satisfy these assertions.
        TestHost.freshStart();
        // login returns only once the task sync has stored a seeded customer, so the local store
        // is populated before the add flow begins.
        MainScreen main = login();
        main.findViewById(R.id.image_button_main_screen_add).performClick();
        // open checks that the intent names the expected class before building the screen, so a
        // wrong navigation fails here and not at a later cast or findViewById.
        CustomerCreateModeScreen mode = open(main, CustomerCreateModeScreen.class);
        mode.findViewById(R.id.button_customer_create_mode_screen_create).performClick();
        CustomerFormScreen form = open(mode, CustomerFormScreen.class);
        type(form, R.id.edit_text_customer_form_screen_name, "钱多多");
        type(form, R.id.edit_text_customer_form_screen_phone, "13712345678");
        form.findViewById(R.id.radio_button_customer_form_screen_female).performClick();
        form.findViewById(R.id.button_customer_form_screen_save).performClick();
        // idleUntil gives up after ten seconds and returns false, so wrapping it in assertTrue
        // turns a save that never finishes into a failure instead of a silent pass.
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        // The form's result code 5 is handed to the mode screen, which is expected to finish
        // itself on receiving it; its own code 5 is then handed on to the main screen in the next
        // step.
        assertEquals(5, returnTo(mode, form));
        assertTrue(mode.isFinishing());
        // the main screen takes code 5 as "sync customers and tasks"
        assertEquals(5, returnTo(main, mode));

        // backend logs in on its own, so this reads the server's record independently of the app's
        // session and of any token the app holds.
        JsonObject remote = backend("/ass/acard/query/13712345678");
        assertEquals("钱多多", remote.get("name").getAsString());
        assertEquals("女", remote.get("sex").getAsString());
        // The consultant id is the logged-in user's, which shows the app stamped the new customer
        // with its owner.
        assertEquals("u1", remote.get("consultant_id").getAsString());
        Customer local = CustomerService.getInstance().getByPhoneOwn("13712345678");
        // The local record must carry the id the backend assigned, and be flagged synced, or the
        // background sync would upload it again.
        assertEquals(remote.get("id").getAsString(), local.getRemoteId());
        assertTrue(local.getIsSync());
        // With a null search text, searchScreen only opens the screen and waits for its first
        // local search; the new customer must show among the local rows.
        assertTrue(hasText(searchScreen(main, null, 0), "钱多多"));
    }

    @Test
    public void twoContactsImportedAreListedAndOnTheBackend() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        main.findViewById(R.id.image_button_main_screen_add).performClick();
        CustomerCreateModeScreen mode = open(main, CustomerCreateModeScreen.class);
        mode.findViewById(R.id.button_customer_create_mode_screen_import).performClick();
        CustomerImportScreen screen = open(mode, CustomerImportScreen.class);
        ListView list = (ListView) screen.findViewById(R.id.list_view_customer_import_list);
        // Waiting for more than two rows, not just for an adapter, lets the contacts finish
        // loading in the background before any row is tapped.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2));
        // tapRow clicks the row's list position, so each call toggles the selection of one
        // contact.
        tapRow(list, "张伟");
        tapRow(list, "李娜");
        screen.findViewById(R.id.button_customer_import_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The summary counts uploads, successes and failures; two picked contacts should give two
        // uploads, two successes and no failures.
        assertEquals("总共上传了2条。其中成功2个客户。失败0个。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        assertEquals("张伟", backend("/ass/acard/query/13812345678").get("name").getAsString());
        assertEquals("u1", backend("/ass/acard/query/13923456789").get("consultant_id").getAsString());
        CustomerSearchListScreen search = searchScreen(main, null, 0);
        assertTrue(hasText(search, "张伟") && hasText(search, "13923456789"));
    }

    @Test
    public void searchBySeededPhoneOpensDetailWithHistoriesRecordingAndInsurance() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        // Zero local hits are expected because this number is stored only on the server; the
        // search button then asks the server for it.
        CustomerSearchListScreen search = searchScreen(main, "13900000102", 0);
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        ListView list = (ListView) search.findViewById(R.id.list_view_customer_search_list_screen);
        assertTrue(TestHost.idleUntil(() -> hasText(list, "刘芳")));
        // The phone button starts a call intent; getNextStartedActivity below removes it from the
        // queue, so the later open on this screen sees only the detail screen.
        row(list, "刘芳").findViewById(R.id.image_button_customer_search_list_item_phone).performClick();
        Intent call = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000102", call.getDataString());

        row(list, "刘芳").findViewById(R.id.linear_layout_customer_search_list_item_info).performClick();
        CustomerInfoScreen info = open(search, CustomerInfoScreen.class);
        assertEquals("刘芳", text(info, R.id.text_view_customer_info_screen_name));
        assertEquals("13900000102", text(info, R.id.text_view_customer_info_screen_phone));
        assertEquals("女", text(info, R.id.text_view_customer_info_screen_sex));
        assertEquals("医生", text(info, R.id.text_view_customer_info_screen_age));
        ListView histories = (ListView) info.findViewById(R.id.list_view_history_list_fragment_history);
        assertTrue(TestHost.idleUntil(() -> hasText(histories, "客户有意向续保，想了解报价") && hasText(histories, "未接通")));
        Customer customer = CustomerService.getInstance().getByPhoneOwn("13900000102");
        // After the detail screen loads, both histories are stored locally under the customer's
        // local id, not only shown.
        assertEquals(2, HistoryService.getInstance().listByCustomerId(customer.getId()).size());

        // the uploaded recording plays from the URL the backend serves it at
        String url = TestHost.baseUrl() + "/files/rec_13900000102_1.wav";
        // ISO-8859-1 maps each byte to one char, so the first four bytes of the served file can be
        // compared with the WAV header as plain text.
        assertTrue(new String(get(url, null), "ISO-8859-1").startsWith("RIFF"));
        // The shadow media player refuses a data source it has no info for; this registers the URL
        // with a 6000 ms duration and no preparation delay so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(6000, 0));
        // The fragment is fetched to read its isPlay state, which the views alone do not expose.
        HistoryListFragment fragment = (HistoryListFragment) info.getSupportFragmentManager()
                .findFragmentById(R.id.frame_layout_customer_info);
        tapRow(histories, "客户有意向续保，想了解报价");
        // The player panel appears at the tap, before the media is prepared, so no idling is
        // needed for this check.
        assertEquals(View.VISIBLE, info.findViewById(R.id.relative_layout_history_list_fragment_player).getVisibility());
        assertTrue(TestHost.idleUntil(() -> fragment.isPlay()));
        info.findViewById(R.id.image_view_history_list_fragment_player_control).performClick();
        // The pause takes effect within the click, so isPlay is read without idling.
        assertFalse(fragment.isPlay());
        // the other one was never uploaded
        tapRow(histories, "未接通");
        // A history without an uploaded recording gets a toast instead of the player.
        assertEquals("录音暂不能播放", ShadowToast.getTextOfLatestToast());

        info.findViewById(R.id.radio_button_customer_info_screen_insurance_list).performClick();
        // The insurance fragment and its list are created only after the tab is checked, so
        // findViewById returns null until then and the cast must wait.
        assertTrue(TestHost.idleUntil(() -> info.findViewById(R.id.list_view_insurance_info_list_fragment) != null));
        ListView insurance = (ListView) info.findViewById(R.id.list_view_insurance_info_list_fragment);
        // The row must show the plate, the insurer and the premium of the seeded policy.
        assertTrue(TestHost.idleUntil(() -> hasText(insurance, "京A10102") && hasText(insurance, "平安保险")
                && hasText(insurance, "3800")));
    }

    @Test
    public void customerEditedFromItsDetailIsStored() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        // The customer is only on the server, so detailBySearch brings it to the phone through the
        // search button before the detail opens.
        CustomerInfoScreen info = detailBySearch(main, "13900000102");
        info.findViewById(R.id.text_view_customer_info_screen_update).performClick();
        CustomerFormScreen form = open(info, CustomerFormScreen.class);
        // The title and the prefilled phone show the form opened in edit mode for this customer.
        assertEquals("修改客户", text(form, R.id.title_text));
        assertEquals("13900000102", text(form, R.id.edit_text_customer_form_screen_phone));
        // Picking twice checks two different positions; the second pick replaces the first, so the
        // job saved is the one at position 1.
        assertEquals("公务员", pickJob(form, 0));
        assertEquals("教师", pickJob(form, 1));
        type(form, R.id.edit_text_customer_form_screen_name, "刘芳菲");
        form.findViewById(R.id.button_customer_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        // Code 5 back to the detail screen makes it reload, which is why the new name and job show
        // there below.
        assertEquals(5, returnTo(info, form));

        JsonObject remote = backend("/ass/acard/query/13900000102");
        assertEquals("刘芳菲", remote.get("name").getAsString());
        assertEquals("教师", remote.get("job").getAsString());
        assertEquals("刘芳菲", text(info, R.id.text_view_customer_info_screen_name));
        // This view shows the customer's job, so it must follow the edit.
        assertEquals("教师", text(info, R.id.text_view_customer_info_screen_age));
    }

    /** Issue 13: the job picked on the form reaches the backend, also for a customer made while it was away. */
    @Test
    public void customersMadeByFormKeepTheirJobOnTheBackend() throws Exception {
        // Two customers are created in turn: the first while the backend answers, the second after
        // it is stopped.
        TestHost.freshStart();
        MainScreen main = login();
        String[] jobs = new String[2];
        for (int i = 0; i < 2; i++) {
            CustomerFormScreen form = openCreateForm(main);
            type(form, R.id.edit_text_customer_form_screen_name, "赵六" + i);
            type(form, R.id.edit_text_customer_form_screen_phone, "1370000000" + i);
            // Positions 1 and 2 give two different jobs, so the final inequality check proves each
            // customer kept its own job and not a shared one.
            jobs[i] = pickJob(form, i + 1);
            if (i == 1) {
                // Stopped only for the second save, after its form was filled, so the job list had
                // already loaded while the backend was up.
                TestHost.stopBackend();
            }
            form.findViewById(R.id.button_customer_form_screen_save).performClick();
            assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        }
        // The offline message comes from the second save, the one made while the backend was
        // stopped.
        assertEquals("保存成功，暂存在手机，稍后自动尝试再次上传", ShadowToast.getTextOfLatestToast());
        // the backend is back; the background sync sends the customer kept on the phone
        TestHost.startBackend();
        // Creating the service and delivering one start command (flags 0, start id 1) runs the
        // sync that uploads unsynced customers.
        Robolectric.buildService(CustomerAppService.class).create().startCommand(0, 1);
        // Waiting on the second customer's sync flag, because the first was synced at save time.
        assertTrue(TestHost.idleUntil(() -> CustomerService.getInstance().getByPhoneOwn("13700000001").getIsSync()));
        assertEquals(jobs[0], backend("/ass/acard/query/13700000000").get("job").getAsString());
        assertEquals(jobs[1], backend("/ass/acard/query/13700000001").get("job").getAsString());
        assertFalse(jobs[0].equals(jobs[1]));
    }

    @Test
    public void searchWithNoHitOffersTheCreateFormWithThatPhone() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        // Four digits are refused before any request, so the toast is checked at once.
        CustomerSearchListScreen search = searchScreen(main, "1371", 0);
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());

        // A full number with no local hit makes the search button ask the server; no hit there
        // leads to the offer dialog.
        type(search, R.id.edit_text_customer_search_list_screen_search_data, "13711112222");
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        assertTrue(TestHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("客户不存在，您可以创建此客户", shadowOf(offer).getMessage().toString());
        // Accepting the offer starts the create form with the searched phone prefilled.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CustomerFormScreen form = open(search, CustomerFormScreen.class);
        assertEquals("13711112222", text(form, R.id.edit_text_customer_form_screen_phone));
        type(form, R.id.edit_text_customer_form_screen_name, "周新");
        form.findViewById(R.id.button_customer_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        // Only the name was typed; the phone came from the search, and the record is found on the
        // backend by that phone.
        assertEquals("周新", backend("/ass/acard/query/13711112222").get("name").getAsString());
    }

    /**
     * The detail screen starts InsuranceFormScreen from its add button only while getCurrentTab() != 0, but the
     * button hides itself whenever the insurance tab is checked (TextViewAddGoneOrVisibie on every layout), so a tap
     * always opens the history form. The form is started here with the intent that branch builds.
     */
    @Test
    public void insuranceRecordAddedThroughTheFormReachesTheBackend() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        CustomerInfoScreen info = detailBySearch(main, "13900000102");
        View add = info.findViewById(R.id.text_view_customer_info_screen_history_add);
        info.findViewById(R.id.radio_button_customer_info_screen_insurance_list).performClick();
        // The wait's result is ignored so the assertion below reports the visibility on timeout.
        TestHost.idleUntil(() -> add.getVisibility() == View.GONE);
        assertEquals(View.GONE, add.getVisibility());
        info.findViewById(R.id.radio_button_customer_info_screen_history_list).performClick();
        TestHost.idleUntil(() -> add.getVisibility() == View.VISIBLE);
        // With the history tab checked again the button is visible, and its tap starts the history
        // form.
        add.performClick();
        assertEquals(HistoryFormScreen.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());

        // The extras mirror what the detail screen's insurance branch puts in its intent: the
        // customer's local id and the manual reason.
        Intent intent = new Intent(info, InsuranceFormScreen.class)
                .putExtra("key_customer_id", CustomerService.getInstance().getByPhoneOwn("13900000102").getId())
                .putExtra("key_reason", "value_reason_manual");
        InsuranceFormScreen form = Robolectric.buildActivity(InsuranceFormScreen.class, intent).setup().get();
        // Saving without a premium is refused with a toast before any request.
        form.findViewById(R.id.button_insurance_form_screen_save).performClick();
        assertEquals("请输入保费", ShadowToast.getTextOfLatestToast());
        type(form, R.id.edit_text_insurance_from_screen_premium, "4100");
        // a refused request closes the loading dialog and says so
        String token = App.getToken();
        App.setToken("expired");
        form.findViewById(R.id.button_insurance_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast())));
        // The loading dialog must be closed after the failure, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        App.setToken(token);

        // The insurer list arrives in the background; opening the chooser before it is stored
        // would show an empty list and clickOnItem(0) would fail.
        assertTrue(TestHost.idleUntil(() -> InsuranceCompanyService.getInstance().loadOwn().size() > 0));
        form.findViewById(R.id.linear_layout_insurance_form_screen_insurance_company).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The chosen insurer is read back from the form, so the check below does not depend on the
        // seed's order of insurers.
        String company = text(form, R.id.text_view_insurance_from_screen_insurance_company);
        form.findViewById(R.id.button_insurance_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // c102 is this customer's remote id, as the rules test shows, and the large limit returns
        // all its rows in one page.
        String rows = backend("/ass/assurance/query/c102?limit=2000").get("data").toString();
        // The rows are the assertion message, so a failure shows what the backend holds.
        assertTrue(rows, rows.contains("\"buyPrice\":4100") && rows.contains("\"buyFrom\":\"" + company + "\""));
    }

    // ---- rules

    /** Empty name, short phone, another consultant's number, an own number stored here or only on the server. */
    @Test
    public void formRefusesEmptyNameShortAndTakenPhonesWithTheCodesMessages() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        CustomerFormScreen form = openCreateForm(main);
        View save = form.findViewById(R.id.button_customer_form_screen_save);
        TextView message = (TextView) form.findViewById(R.id.text_view_customer_form_screen_other_consultant);
        // The phone is valid but the name empty, so the name message shows which check runs first.
        type(form, R.id.edit_text_customer_form_screen_phone, "13712345678");
        save.performClick();
        assertEquals("姓名不能为空，请输入", ShadowToast.getTextOfLatestToast());

        type(form, R.id.edit_text_customer_form_screen_name, "重复客户");
        // Five digits: the length rule needs at least six.
        type(form, R.id.edit_text_customer_form_screen_phone, "12345");
        save.performClick();
        assertEquals("号码至少6位", ShadowToast.getTextOfLatestToast());

        // 王强 is zhangsan's and already stored here by the task sync
        type(form, R.id.edit_text_customer_form_screen_phone, "13900000101");
        // This number is already stored locally for the same user, so the inline message shows at
        // once without a server call.
        save.performClick();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("号码已存在", message.getText().toString());

        // 刘芳 is zhangsan's but only on the server: the server copy is stored here instead
        assertNull(CustomerService.getInstance().getByPhoneOwn("13900000102"));
        type(form, R.id.edit_text_customer_form_screen_phone, "13900000102");
        save.performClick();
        assertTrue(TestHost.idleUntil(() -> "号码已存在，已从后台更新到本地，返回客户列表刷新查看"
                .equals(ShadowToast.getTextOfLatestToast())));
        // The inline message is hidden when the server copy is pulled in, not left over from the
        // previous refusal.
        assertEquals(View.GONE, message.getVisibility());
        assertEquals("c102", CustomerService.getInstance().getByPhoneOwn("13900000102").getRemoteId());

        // 高远 is lisi's customer
        type(form, R.id.edit_text_customer_form_screen_phone, "13900000201");
        save.performClick();
        // Another consultant's number is found only by asking the server, hence the wait for the
        // inline message.
        assertTrue(TestHost.idleUntil(() -> message.getVisibility() == View.VISIBLE));
        assertEquals("号码已存在", message.getText().toString());

        // Every refusal leaves the form open.
        assertFalse(form.isFinishing());
        // The backend is asked for all this user's customers across every status with month 0;
        // fourteen is the count expected when none of the refused saves created a record.
        assertEquals(14, backend("/ass/customer/queryAll?limit=2000&status="
                + URLEncoder.encode("全部", "UTF-8") + "&month=0").getAsJsonArray("data").size());
    }

    @Test
    public void customerSavedWhileTheBackendRefusesStaysUnsyncedOnThePhone() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        CustomerFormScreen form = openCreateForm(main);
        type(form, R.id.edit_text_customer_form_screen_name, "离线客户");
        type(form, R.id.edit_text_customer_form_screen_phone, "13755556666");
        // The refused token makes the upload fail while the save itself still succeeds locally;
        // freshStart in the next test replaces it.
        App.setToken("expired");
        form.findViewById(R.id.button_customer_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        assertEquals("保存成功，暂存在手机，稍后自动尝试再次上传", ShadowToast.getTextOfLatestToast());
        // The result code is 5 even for the offline save, so the parent still refreshes.
        assertEquals(5, shadowOf(form).getResultCode());
        Customer local = CustomerService.getInstance().getByPhoneOwn("13755556666");
        assertEquals("离线客户", local.getName());
        assertFalse(local.getIsSync());
        assertNull(local.getRemoteId());
        // The unsynced list is what the background sync uploads later, so the customer must be in
        // it.
        assertTrue(CustomerService.getInstance().listUnSync().contains(local));
    }

    @Test
    public void anotherConsultantsCustomerShowsNoHistoryAndCannotBeEdited() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        // The customer belongs to another consultant and is reached through a server search.
        CustomerInfoScreen info = detailBySearch(main, "13900000201");
        assertEquals("高远", text(info, R.id.text_view_customer_info_screen_name));
        // showedToast looks through every toast shown, not only the latest, since others may
        // follow while the detail loads.
        assertTrue(ShadowToast.showedToast("非本人客户,不显示商谈"));
        info.findViewById(R.id.text_view_customer_info_screen_update).performClick();
        assertEquals("非本人客户不能操作", ShadowToast.getTextOfLatestToast());
        // Null means the edit tap started no screen.
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    /** Issue 15: a recycled search row shows the contact count for a customer with contacts and no dot for one with none. */
    @Test
    public void recycledSearchRowsShowACountOnlyForCustomersWithContacts() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        // 黄磊 has no contact yet; the search brings him from the server
        CustomerSearchListScreen search = searchScreen(main, "13900000113", 0);
        // The search button fetches this customer from the server; that stores him locally, which
        // the cleared search below relies on.
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        ListView list = (ListView) search.findViewById(R.id.list_view_customer_search_list_screen);
        assertTrue(TestHost.idleUntil(() -> hasText(list, "黄磊")));
        type(search, R.id.edit_text_customer_search_list_screen_search_data, "");
        // Clearing the text starts a new local search; advancing the looper clock 250 ms lets any
        // search the text change posts with a delay run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(TestHost.idleUntil(() -> hasText(list, "王强") && hasText(list, "黄磊")));
        // one row view passed on from customer to customer, as the list does when it scrolls
        View row = list.getAdapter().getView(position(list, "王强"), null, list);
        TextView count = (TextView) row.findViewById(R.id.text_view_customer_search_list_item_history_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
        // Reusing the row for a customer without contacts must hide the count, not leave the
        // previous customer's value.
        row = list.getAdapter().getView(position(list, "黄磊"), row, list);
        assertEquals(View.GONE, count.getVisibility());
        row = list.getAdapter().getView(position(list, "王强"), row, list);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
    }

    /** Pinyin order with letter headers, this month's customers left out, search, select all, the counts. */
    @Test
    public void importListsSearchesSelectsAllAndCountsFailures() throws Exception {
        TestHost.freshStart();
        MainScreen main = login();
        main.findViewById(R.id.image_button_main_screen_add).performClick();
        CustomerCreateModeScreen mode = open(main, CustomerCreateModeScreen.class);
        mode.findViewById(R.id.button_customer_create_mode_screen_import).performClick();
        CustomerImportScreen screen = open(mode, CustomerImportScreen.class);
        ListView list = (ListView) screen.findViewById(R.id.list_view_customer_import_list);
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2));
        // 王强 (13900000101) is a customer due this month; the nameless contact is dropped
        assertEquals("陈静 李娜 刘洋 孙丽 王芳 赵磊 周强 张伟 ", names(list));
        // The letter header shows only on the first row of its group: the second L row follows
        // another L row, so its header is hidden and rowLetter returns null.
        assertEquals("C", rowLetter(list, "陈静"));
        assertEquals("L", rowLetter(list, "李娜"));
        assertNull(rowLetter(list, "刘洋"));

        EditText search = (EditText) screen.findViewById(R.id.edit_text_customer_import_screen_search);
        // The filter matches initials, characters of the name and phone digits; the names are read
        // right after setText, so filtering takes effect without idling.
        search.setText("zw");
        assertEquals("张伟 ", names(list));
        search.setText("李");
        assertEquals("李娜 ", names(list));
        search.setText("1501234");
        assertEquals("刘洋 ", names(list));
        search.setText("");

        screen.findViewById(R.id.button_customer_import_screen_save).performClick();
        // Saving with nothing selected is refused by a dialog before any upload.
        assertEquals("请选择要导入的联系人", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        screen.findViewById(R.id.check_box_customer_import_screen_select_all_customer).performClick();
        screen.findViewById(R.id.button_customer_import_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("总共")));
        // Eight selected contacts give eight uploads and eight successes.
        assertEquals("总共上传了8条。其中成功8个客户。失败0个。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("孙丽", backend("/ass/acard/query/15987654321").get("name").getAsString());

        // sent again, every number is taken now
        assertTrue(TestHost.idleUntil(() -> !((android.widget.CheckBox) screen.findViewById(
                R.id.check_box_customer_import_screen_select_all_customer)).isChecked()));
        screen.findViewById(R.id.check_box_customer_import_screen_select_all_customer).performClick();
        screen.findViewById(R.id.button_customer_import_screen_save).performClick();
        // Every number now exists on the backend, so all eight fail.
        assertTrue(TestHost.idleUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("失败8个。")));
    }

    /** Issue 21: a phone typed with separators is stored and sent as the number its check used. */
    @Test
    public void formStoresThePhoneItChecked() throws Exception {
        TestHost.freshStart();
        CustomerFormScreen form = openCreateForm(login());
        type(form, R.id.edit_text_customer_form_screen_name, "钱多多");
        // The typed phone has separators; it must be found locally and on the backend by its
        // eleven bare digits.
        type(form, R.id.edit_text_customer_form_screen_phone, "137-1234-5678");
        form.findViewById(R.id.button_customer_form_screen_save).performClick();
        assertTrue(TestHost.idleUntil(() -> form.isFinishing()));
        assertNotNull(CustomerService.getInstance().getByPhoneOwn("13712345678"));
        assertEquals("钱多多", backend("/ass/acard/query/13712345678").get("name").getAsString());
    }

    /** Issue 21: a local search that ends after a later one is not shown; the search button then asks the server. */
    @Test
    public void anOutdatedSearchLeavesTheListToTheTextTyped() throws Exception {
        TestHost.freshStart();
        CustomerSearchListScreen search = searchScreen(login(), null, 0);
        ListView list = (ListView) search.findViewById(R.id.list_view_customer_search_list_screen);
        // the search for 王强 waits where it reads its hit (the DAO's lock) until the next search has shown
        Field f = AbstractDao.class.getDeclaredField("identityScope");
        f.setAccessible(true);
        Object scope = f.get(App.getDaoSession().getCustomerDao());
        f = scope.getClass().getDeclaredField("lock");
        f.setAccessible(true);
        ReentrantLock lock = (ReentrantLock) f.get(scope);
        lock.lock();
        try {
            type(search, R.id.edit_text_customer_search_list_screen_search_data, "王强");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // hasQueuedThreads proves the first search is now blocked on the lock before the
            // second text is typed.
            assertTrue(TestHost.idleUntil(() -> lock.hasQueuedThreads()));
            type(search, R.id.edit_text_customer_search_list_screen_search_data, "13900000113");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Two rows are the list's header and footer only: the second search, with no local
            // hit, has shown while the first is still blocked.
            assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == 2));
        } finally {
            lock.unlock();
        }
        // After the unlock, the stalled search finishes; waiting until the lock is free and then
        // idling lets any result it posts reach the main thread.
        assertTrue(TestHost.idleUntil(() -> !lock.isLocked() && !lock.hasQueuedThreads()));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The late result must not replace the list shown for the newer text.
        assertFalse(hasText(list, "王强"));
        // The search button then asks the server for the current text, bringing that customer into
        // the list.
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        assertTrue(TestHost.idleUntil(() -> hasText(list, "黄磊")));
    }

    /** Issue 21: a recycled row of each customer list shows the next customer's own date, insurer and state; undated customers sort. */
    @Test
    public void customerListRowsShowEachCustomersOwnFieldsAndUndatedOnesSort() throws Exception {
        // A bare activity is enough as the adapters' context.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Customer full = customer(2000L);
        full.setInsuranceEndOn(new Date());
        full.setInsuranceCompany("平安保险");
        full.setLatestTrackState("犹豫中");
        // The customer with the later card date (2000) is expected at position 0 because the
        // adapters sort newest first.
        List<Customer> both = Arrays.asList(full, customer(1000L));
        BaseAdapter[] adapters = {new CustomerWillingListAdapter(a, new ArrayList<>(both), null),
                new CustomerExpireListAdapter(a, new ArrayList<>(both), null),
                new CustomerLoseListAdapter(a, new ArrayList<>(both), null),
                new CustomerDealListAdapter(a, new ArrayList<>(both), null)};
        // Per adapter, a date view and a track-state view to check; 0 means that adapter has none
        // to check.
        int[][] ids = {{R.id.text_view_customer_willing_list_item_willing_date, 0},
                {R.id.text_view_customer_expired_list_item_expired_date, R.id.text_view_customer_expired_list_item_track_status},
                {R.id.text_view_customer_lose_list_item_lose_date, R.id.text_view_customer_lose_list_item_track_status},
                {0, 0}};
        int[] companies = {R.id.text_view_customer_willing_list_item_insurance_company,
                R.id.text_view_customer_expired_list_item_insurance_company,
                R.id.text_view_customer_lose_list_item_insurance_company,
                R.id.text_view_customer_deal_list_item_insurance_company};
        for (int i = 0; i < adapters.length; i++) {
            // newest first: the full customer at 0; one row view passed from the bare one to the full one and back
            View row = adapters[i].getView(0, adapters[i].getView(1, null, null), null);
            assertEquals("平安保险", ((TextView) row.findViewById(companies[i])).getText().toString());
            if (ids[i][1] != 0) {
                assertEquals(View.VISIBLE, row.findViewById(ids[i][1]).getVisibility());
            }
            // The same view goes back to the bare customer, so fields set for the full one must be
            // cleared, not left behind.
            row = adapters[i].getView(1, row, null);
            assertEquals("", ((TextView) row.findViewById(companies[i])).getText().toString());
            if (ids[i][0] != 0) {
                assertEquals("", ((TextView) row.findViewById(ids[i][0])).getText().toString());
            }
        }
        // 32 customers by card date, every other one without a date: newest first, the undated last
        List<Customer> many = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Odd i get dates i*1000; even i get none, 16 of each.
            many.add(customer(i % 2 == 0 ? null : i * 1000L));
        }
        CustomerExpireListAdapter sorted = new CustomerExpireListAdapter(a, many, null);
        // The newest dated customer is i = 31, at 31000 ms.
        assertEquals(31000L, sorted.getItem(0).getCreatedOn().getTime());
        // The 16 dated customers fill positions 0 to 15, so position 16 is the first undated one,
        // proving undated customers sort after all dated ones.
        assertNull(sorted.getItem(16).getCreatedOn());
    }

    // ---- helpers (the host's part: start screens asked for, hand results back, read the backend)

    /** From the app's start: MainScreen sends to LoginScreen; zhangsan logs in and a new MainScreen loads its tasks. */
    private static MainScreen login() throws Exception {
        // Registers the test contacts provider under the contacts authority, so the import screen
        // reads its seeded contacts.
        Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
        // With no user stored, the first main screen starts the login screen.
        MainScreen first = Robolectric.buildActivity(MainScreen.class).setup().get();
        LoginScreen login = open(first, LoginScreen.class);
        type(login, R.id.edit_text_login_screen_user_name, "zhangsan");
        type(login, R.id.edit_text_login_screen_password, "123456");
        login.findViewById(R.id.button_login_screen_submit).performClick();
        // peek leaves the intent queued so open can check and start it.
        assertTrue(TestHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
        MainScreen main = open(login, MainScreen.class);
        // the task sync stores the customers of the seeded tasks, 王强 among them
        assertTrue(TestHost.idleUntil(() -> CustomerService.getInstance().getByPhoneOwn("13900000101") != null));
        return main;
    }

    /**
     * Idles until something was started; the wait's result is ignored so the asserts report the
     * missing or wrong screen by name, and startNext then consumes the intent.
     */
    private static <T extends Activity> T open(Activity from, Class<T> expected) throws Exception {
        TestHost.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).peekNextStartedActivity();
        assertNotNull(expected.getSimpleName() + " not started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return TestHost.startNext(from, expected);
    }

    /** Hands the finished child's result to the screen that started it, as the system would; returns the code. */
    private static int returnTo(Activity parent, Activity child) throws Exception {
        // The code is read first; receiveResult matches the child's own intent to the request and
        // delivers the code and result data to the parent.
        int code = shadowOf(child).getResultCode();
        shadowOf(parent).receiveResult(child.getIntent(), code, shadowOf(child).getResultIntent());
        // A condition that is always true runs the looper exactly once, so work the parent posts
        // while handling the result gets one pass.
        TestHost.idleUntil(() -> true);
        return code;
    }

    /** Opens the search screen, lets its first local search finish, then types text and waits for its local hits. */
    private static CustomerSearchListScreen searchScreen(MainScreen main, String text, int localHits) throws Exception {
        main.findViewById(R.id.image_button_main_screen_search).performClick();
        CustomerSearchListScreen search = open(main, CustomerSearchListScreen.class);
        ListView list = (ListView) search.findViewById(R.id.list_view_customer_search_list_screen);
        // An adapter appears when the first local search has shown, so typed text below starts a
        // second search rather than racing the first.
        assertTrue(TestHost.idleUntil(() -> list.getAdapter() != null));
        if (text != null) {
            type(search, R.id.edit_text_customer_search_list_screen_search_data, text);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // the list's header and footer count as rows
            assertTrue(TestHost.idleUntil(() -> list.getAdapter().getCount() == localHits + 2));
        }
        return search;
    }

    /** Searches a phone stored only on the backend and opens its detail from the hit. */
    private static CustomerInfoScreen detailBySearch(MainScreen main, String phone) throws Exception {
        CustomerSearchListScreen search = searchScreen(main, phone, 0);
        search.findViewById(R.id.button_customer_search_list_screen_search).performClick();
        ListView list = (ListView) search.findViewById(R.id.list_view_customer_search_list_screen);
        // The hit is found by its phone text, since the name is not known to this helper.
        assertTrue(TestHost.idleUntil(() -> hasText(list, phone)));
        row(list, phone).findViewById(R.id.linear_layout_customer_search_list_item_info).performClick();
        CustomerInfoScreen info = open(search, CustomerInfoScreen.class);
        // The wait's result is ignored; the detail's fragment is attached by the time tests read
        // its lists.
        TestHost.idleUntil(() -> info.getSupportFragmentManager().findFragmentById(R.id.frame_layout_customer_info) != null);
        return info;
    }

    /** Picks the job at the position from the form's choice, once the job list is there; returns the job shown. */
    private static String pickJob(CustomerFormScreen form, int position) throws Exception {
        // the job list arrives in the background: until then the choice opens empty
        assertTrue(TestHost.idleUntil(() -> {
            // Each try opens the choice and dismisses it at once so dialogs do not pile up; six
            // entries means the job list has arrived.
            form.findViewById(R.id.text_view_customer_form_screen_create_reason).performClick();
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            choice.dismiss();
            return choice.getListView().getAdapter().getCount() == 6;
        }));
        // Opened again once loaded, so clickOnItem hits a real entry.
        form.findViewById(R.id.text_view_customer_form_screen_create_reason).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        return text(form, R.id.text_view_customer_form_screen_create_reason);
    }

    /**
     * setText runs the field's text watchers as typing would, which is how the search screens pick
     * up text.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean hasText(Activity search, String text) {
        return hasText((ListView) search.findViewById(R.id.list_view_customer_search_list_screen), text);
    }

    private static boolean hasText(ListView list, String text) {
        return list.getAdapter() != null && position(list, text) >= 0;
    }

    /**
     * Invisible or gone views and all their children count as absent, so a hidden count or hidden
     * row text never matches.
     */
    private static boolean hasText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        // The match is on the whole text, not a substring.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The position of the first row, as the list's adapter draws it, that shows text; -1 when none. */
    private static int position(ListView list, String text) {
        // Each position gets a fresh row from a null convertView, so rows drawn earlier cannot
        // leak text into the check; positions include the list's header rows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    private static View row(ListView list, String text) {
        int position = position(list, text);
        assertTrue("no row with " + text, position >= 0);
        // Built fresh from the adapter, so clicks on its children reach the same listeners a drawn
        // row would.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapRow(ListView list, String text) {
        int position = position(list, text);
        assertTrue("no row with " + text, position >= 0);
        // The id comes from the list at the same position, keeping header offsets consistent with
        // the adapter position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The contact names of the import list's rows, in order. */
    private static String names(ListView list) {
        // Rows without a name view are skipped, and each name is followed by one space.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = (TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.text_view_customer_import_list_item_name);
            if (name != null) {
                sb.append(name.getText()).append(' ');
            }
        }
        return sb.toString();
    }

    private static String rowLetter(ListView list, String name) {
        TextView letter = (TextView) row(list, name).findViewById(R.id.text_view_customer_import_list_item_letter);
        // A hidden letter header counts as none.
        return letter.getVisibility() == View.VISIBLE ? letter.getText().toString() : null;
    }

    /** GET from the backend replacement as zhangsan (a session of its own). */
    private static JsonObject backend(String path) throws Exception {
        // Logs in on the backend with the seeded test user's credentials; the token from this
        // fresh session is independent of the one the app holds.
        HttpURLConnection login = (HttpURLConnection) new URL(TestHost.baseUrl() + "/ass/login").openConnection();
        login.setDoOutput(true);
        try (OutputStream out = login.getOutputStream()) {
            out.write("{\"email\":\"zhangsan\",\"password\":\"123456\"}".getBytes("UTF-8"));
        }
        String token = JsonParser.parseString(new String(read(login.getInputStream()), "UTF-8")).getAsJsonObject()
                .get("token").getAsString();
        // Every caller expects a JSON object at the top level.
        return JsonParser.parseString(new String(get(TestHost.baseUrl() + path, token), "UTF-8")).getAsJsonObject();
    }

    private static byte[] get(String url, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // No header is sent when the token is null, as for the recording download.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        return read(c.getInputStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream; each chunk writes only the n bytes read.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // The stream is closed only after a full read; an exception while reading leaves it open.
        in.close();
        return out.toByteArray();
    }

    /** A customer of the lists with a card date (null: none) and a policy date, nothing else. */
    private static Customer customer(Long createdOn) {
        // Every customer gets the same name and a policy date of now; only the card date varies,
        // and null is allowed.
        Customer c = new Customer();
        c.setName("客户");
        c.setCreatedOn(createdOn == null ? null : new Date(createdOn));
        c.setInsurancePreEndOn(new Date());
        return c;
    }

    /** Main screen's 新增 → 新建: the form in create mode. */
    private static CustomerFormScreen openCreateForm(MainScreen main) throws Exception {
        // The same path as the first test: add, then create in the mode screen.
        main.findViewById(R.id.image_button_main_screen_add).performClick();
        CustomerCreateModeScreen mode = open(main, CustomerCreateModeScreen.class);
        mode.findViewById(R.id.button_customer_create_mode_screen_create).performClick();
        return open(mode, CustomerFormScreen.class);
    }
}
