/*
 * Robolectric tests of the local database and the services that sync it against the test backend
 * that TestHost runs. They check that a fresh database is created at schema version 4 through App,
 * that databases written by hand at versions 1 to 3 are upgraded, that two users' data on one
 * phone stay apart while a resync keeps local ids, that remote list calls return the page they ask
 * for, and that server JSON with empty or odd fields converts. Each test starts from
 * TestHost.freshStart and logs in. The helpers wait with TestHost.idleUntil until the asynchronous
 * callbacks have run on the main looper, and assertSchemaVersion4 is the shared check of the final
 * schema.
 */
package cn.obrotec.sa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import cn.obrotec.sa.app.service.lead.CustomerAppService;
import cn.obrotec.sa.dao.ArriveTask;
import cn.obrotec.sa.dao.ArriveTaskDao;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dao.Insurance;
import cn.obrotec.sa.dao.InsuranceCompany;
import cn.obrotec.sa.dao.InsuranceCompanyDao;
import cn.obrotec.sa.dao.InsuranceDao;
import cn.obrotec.sa.dao.JobGroup;
import cn.obrotec.sa.dao.LoseReason;
import cn.obrotec.sa.dao.LoseReasonDao;
import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.dao.RetouchTaskDao;
import cn.obrotec.sa.dao.TrackStatus;
import cn.obrotec.sa.dao.TrackStatusDao;
import cn.obrotec.sa.dao.User;
import cn.obrotec.sa.dao.UserDao;
import cn.obrotec.sa.dao.VoiceRecord;
import cn.obrotec.sa.dao.VoiceRecordDao;
import cn.obrotec.sa.dto.contact.HistoryDTO;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.remote.Response;
import cn.obrotec.sa.remote.service.contact.ArriveTaskRemoteService;
import cn.obrotec.sa.remote.service.contact.HistoryRemoteService;
import cn.obrotec.sa.remote.service.lead.CustomerRemoteService;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.util.http.AsyncCallBack;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 3 (Data): the local database through App, its upgrade chain, and the service rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    /**
     * Every entity whose DAO assertSchemaVersion4 loads in full; a new entity must be added here
     * for its table and columns to be checked.
     */
    private static final Class<?>[] ENTITIES = {Customer.class, History.class, ArriveTask.class, RetouchTask.class,
            Insurance.class, InsuranceCompany.class, JobGroup.class, LoseReason.class, TrackStatus.class, User.class,
            VoiceRecord.class};

    @Before
    public void setUp() throws Exception {
        TestHost.freshStart();
    }

    @Test
    public void freshDatabaseIsCreatedAtVersion4ThroughApp() throws Exception {
        // The login opens the database through App, so the checks below run against the schema App
        // itself created.
        TestHost.login("zhangsan", "123456");

        assertSchemaVersion4();
        // The user row comes from the login's answer and is stored under the remote user id.
        assertEquals("张三", App.getDaoSession().getUserDao().load("u1").getName());
    }

    /** A database left at version 1, 2 or 3 (old tables in plain SQL, one customer with a history) is brought to 4 by the chain. */
    @Test
    public void olderDatabasesAreUpgradedThroughTheWholeChain() throws Exception {
        // Each pass writes the old file, starts fresh, logs in and checks, then closes and deletes
        // the database, so the next version starts from an empty file.
        for (int version = 1; version <= 3; version++) {
            // The file must be at version N before the login opens it, so that the open runs the
            // upgrade steps from N to 4.
            writeOldDatabase(version);
            TestHost.freshStart();
            TestHost.login("zhangsan", "123456");

            assertSchemaVersion4();
            // The empty query lists every customer of the current user; exactly one is expected,
            // the row seeded with USER_ID u1.
            List<Customer> own = CustomerService.getInstance().searchOwn("");
            assertEquals("v" + version, 1, own.size());
            assertEquals("王强", own.get(0).getName());
            // JOB is added by the 3→4 step with no value for rows that were already there, so it
            // reads back null.
            assertNull(own.get(0).getJob());
            History history = HistoryService.getInstance().listByCustomerId(own.get(0).getId()).get(0);
            assertEquals("备注", history.getReason());
            // For versions 1 and 2 the column is added by the upgrade, and for 3 it exists
            // already; in each case the seeded row has no value in it.
            assertNull(history.getLoseReasonRemark());
            // The database is closed before it is deleted, so the next pass does not reuse an open
            // handle to the removed file.
            App.getDaoMaster().getDatabase().close();
            TestHost.app().deleteDatabase(Constants.Database.DB_NAME);
        }
    }

    /**
     * Two users' data on one phone: each sees only his own rows; a sync that finds a customer by remote id replaces it
     * under its local id, so its tasks and histories stay linked; the counts take the tasks due up to today.
     */
    @Test
    public void servicesKeepOwnRowsLocalIdsAndCountUpToToday() throws Exception {
        // A second user syncs first, the full way the app does it, so the phone already holds
        // another user's customers and tasks before the main user logs in.
        TestHost.login("lisi", "654321");
        syncAsTheApp();
        App.logout(false);
        TestHost.login("zhangsan", "123456");
        // The main user runs only the task sync here, so the counts below see tasks before the
        // customer list is synced.
        startSyncService();

        // seed: zhangsan's phone tasks are due -4, -2, -1, 0, +3, +5 days from today, his visit tasks -1, 0, +2; lisi's +1
        assertEquals(4, RetouchTaskService.getInstance().countBeforeTodayOwn());
        assertEquals(2, ArriveTaskService.getInstance().countBeforeTodayOwn());
        assertEquals(6, RetouchTaskService.getInstance().listOwn(0, 500).getTotalCount());
        // loadAll reads every user's rows: the 6 own phone tasks plus the other user's one make 7,
        // and the 3 own visit tasks plus one make 4.
        assertEquals(7, RetouchTaskService.getInstance().loadAll().size());
        assertEquals(3, ArriveTaskService.getInstance().listOwn(0, 500).getTotalCount());
        assertEquals(4, ArriveTaskService.getInstance().loadAll().size());

        // Remote id to local id for every own customer before the second sync, to check below that
        // the sync keeps them.
        Map<String, Long> localIds = new HashMap<>();
        for (Customer c : CustomerService.getInstance().searchOwn("")) {
            localIds.put(c.getRemoteId(), c.getId());
        }
        Customer edited = CustomerService.getInstance().getByRemoteIdOwn("c101");
        // A local edit that the next sync is expected to overwrite with the server's values.
        edited.setName("本地改名");
        CustomerService.getInstance().save(edited);
        History note = new History();
        note.setCustomerId(edited.getId());
        note.setContactOn(new Date());
        note.setDescription("本地记录");
        note.setUserId("u1");
        // An unsynced note on the edited customer; it must still hang on the same local id after
        // the sync.
        note.setIsSync(false);
        HistoryService.getInstance().save(note);
        syncCustomers();

        List<Customer> own = CustomerService.getInstance().searchOwn("");
        // 14 own customers out of 16 on the phone; the other 2 belong to the user who synced
        // first.
        assertEquals(14, own.size());
        for (Customer c : own) {
            assertEquals("u1", c.getUserId());
            if (localIds.containsKey(c.getRemoteId())) {
                // Every customer present before the sync keeps its local id, with its remote id as
                // the failure message.
                assertEquals(c.getRemoteId(), localIds.get(c.getRemoteId()), c.getId());
            }
        }
        assertEquals(16, CustomerService.getInstance().loadAll().size());
        // The server's name replaces the local edit, and the server's job value is stored with it.
        assertEquals("王强", CustomerService.getInstance().load(edited.getId()).getName());
        assertEquals("教师", CustomerService.getInstance().load(edited.getId()).getJob());
        assertEquals("本地记录", HistoryService.getInstance().listByCustomerId(edited.getId()).get(0).getDescription());
        for (RetouchTask task : RetouchTaskService.getInstance().listOwn(0, 500).getData()) {
            // Each own phone task still resolves to the customer with the task's remote customer
            // id, so tasks follow the kept local ids.
            assertEquals(task.getRemoteCustomerId(), task.getCustomer().getRemoteId());
        }
    }

    /** Issue 20: list calls fetch the page their start names; a customer added with a call keeps its recording's name. */
    @Test
    public void listCallsSendTheirStartAndACustomersFirstHistoryKeepsItsRecording() throws Exception {
        TestHost.login("zhangsan", "123456");
        // assertPage treats start as a 1-based page number: start 2 with limit 2 expects the 3rd
        // and 4th rows.
        assertPage(await(cb -> ArriveTaskRemoteService.getInstance().arriveTasks(2, 2, 2, cb)), 2, 2);
        assertPage(await(cb -> CustomerRemoteService.getInstance().queryTotal(3, 5, 0, cb)), 3, 5);

        Customer customer = new Customer();
        customer.setName("赵六");
        customer.setPhone("13755556666");
        VoiceRecord voice = new VoiceRecord();
        voice.setName("rec-new.amr");
        voice.setDuration(35);
        History history = new History();
        history.setContactOn(new Date());
        history.setVoiceRecord(voice);
        // The customer and its first history, holding a voice record with only a name and
        // duration, are sent in one call; the answer carries the new remote id.
        JsonObject added = await(cb -> CustomerRemoteService.getInstance().addCustomerWithHistory(customer, history, cb));
        Page<HistoryDTO> histories = await(cb -> HistoryRemoteService.getInstance().view(0, 10, 1, added.get("id").getAsString(), cb));
        // The first history the backend lists for the new customer names the recording that was
        // sent with it.
        assertEquals("rec-new.amr", histories.getData().get(0).getVoiceRecord().getName());
    }

    /** Issue 20: server records with an empty car list, a car without policy dates, a decimal or empty deal price, a lost flag set false. */
    @Test
    public void serverRecordsConvertWithoutCarDatesWithDecimalPricesAndFalseFlags() throws Exception {
        TestHost.login("zhangsan", "123456");
        // Two customers: one with an empty car list, one whose only car has a plate number and no
        // policy dates.
        Page<CustomerDTO> page = Constants.GSON_SDF.fromJson("{\"data\":[{\"id\":\"c901\",\"consultant_id\":\"u1\",\"ownCars\":[]},"
                + "{\"id\":\"c902\",\"consultant_id\":\"u1\",\"ownCars\":[{\"carNo\":\"京A90200\"}]}]}",
                new TypeToken<Page<CustomerDTO>>() {
                }.getType());
        CustomerService.getInstance().sync(page.getData(), 0);
        // A customer with no cars is still stored.
        assertNotNull(CustomerService.getInstance().getByRemoteIdOwn("c901"));
        // The car number is taken from the customer's only car.
        assertEquals("京A90200", CustomerService.getInstance().getByRemoteIdOwn("c902").getCarNumber());

        // A decimal price keeps its whole part, "1200.05" becoming 1200, and an empty price
        // becomes 0.
        assertEquals(Integer.valueOf(1200), history("{\"isDeal\":true,\"dealPrice\":\"1200.05\"}").getDealPrice());
        assertEquals(Integer.valueOf(0), history("{\"isDeal\":true,\"dealPrice\":\"\"}").getDealPrice());
        // isLost set false leaves the record's own track state in place.
        assertEquals("到期", history("{\"isLost\":false}").getTrackState());
    }

    private static History history(String changes) {
        // Wraps the given changes in a minimal record with a fixed id and track state, then
        // converts it as a sync would.
        return Constants.GSON_SDF.fromJson("{\"id\":\"h901\",\"trackState\":\"到期\",\"changes\":" + changes + "}", HistoryDTO.class)
                .toHistory();
    }

    /** A reply for page start of limit rows holds the rows of that page. */
    private static void assertPage(String reply, int start, int limit) {
        // Rows expected on the page: min(limit, total - (start - 1) * limit). With total 12, start
        // 3 and limit 5 that is min(5, 2) = 2. The reply itself is the failure message.
        JsonObject page = JsonParser.parseString(reply).getAsJsonObject();
        int total = page.get("totalCount").getAsInt();
        assertEquals(reply, Math.min(limit, total - (start - 1) * limit), page.getAsJsonArray("data").size());
    }

    /** Makes the call and waits for the data its callback gets. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<AsyncCallBack<Response<T>>> call) throws Exception {
        // A one-element array lets the callback hand its data out of the anonymous class.
        final Object[] data = {null};
        call.accept(new AsyncCallBack<Response<T>>() {
            @Override
            public void onSuccess(Response<T> response) {
                data[0] = response.getData();
            }
        });
        // Only onSuccess is overridden, so a failed call, or one whose data is null, shows up as
        // the wait timing out.
        assertTrue(TestHost.idleUntil(() -> data[0] != null));
        return (T) data[0];
    }

    /** Every DAO reads its whole table (all columns), the migrations' columns, index and table are there. */
    private static void assertSchemaVersion4() {
        SQLiteDatabase db = App.getDaoMaster().getDatabase();
        // The stored SQLite version must be 4.
        assertEquals(4, db.getVersion());
        for (Class<?> entity : ENTITIES) {
            // Loading all rows reads every column the DAO maps, so a column a migration missed
            // makes the load throw.
            App.getDaoSession().loadAll(entity);
        }
        // Columns and a table that only the upgrade steps add.
        db.rawQuery("SELECT REMOTE_ID, USER_ID, JOB FROM CUSTOMER", null).close();
        db.rawQuery("SELECT LOSE_REASON_REMARK FROM HISTORY", null).close();
        db.rawQuery("SELECT * FROM JOB_GROUP", null).close();
        ContentValues dup = new ContentValues();
        dup.put("REMOTE_ID", "dup");
        dup.put("USER_ID", "u1");
        // The same (REMOTE_ID, USER_ID) pair inserted twice: the first insert returns a row id,
        // the second hits the unique index and SQLiteDatabase.insert returns -1.
        assertTrue(db.insert("CUSTOMER", null, dup) > 0);
        assertEquals(-1, db.insert("CUSTOMER", null, dup));
        // The probe row is removed so that the later customer counts do not include it.
        db.delete("CUSTOMER", "REMOTE_ID = ?", new String[]{"dup"});
    }

    /** The schema before the later steps: no CUSTOMER.JOB (3→4), no HISTORY.LOSE_REASON_REMARK nor unique index (2→3). */
    private static void writeOldDatabase(int version) {
        // Opens the database file App will use, straight through SQLite, so no create or upgrade
        // step of the app runs while the old schema is written.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(TestHost.app().getDatabasePath(Constants.Database.DB_NAME), null);
        // CUSTOMER as version 1 had it, without JOB.
        db.execSQL("CREATE TABLE CUSTOMER (_id INTEGER PRIMARY KEY, REMOTE_ID TEXT, NAME TEXT, AGE TEXT, PHONE TEXT, SEX TEXT,"
                + " CONSULTANT_ID TEXT, CONSULTANT TEXT, CAR_TYPE TEXT, CAR_NUMBER TEXT, PURCHASED_ON INTEGER,"
                + " INSURANCE_PRE_END_ON INTEGER, INSURANCE_PRE_END_ON_MONTH INTEGER, INSURANCE_END_ON INTEGER,"
                + " INSURANCE_END_ON_MONTH INTEGER, INSURANCE_COMPANY TEXT, INSURANCE_PRICE INTEGER, CUSTOMER_LEVEL TEXT,"
                + " LATEST_TRACK_STATE TEXT, LATEST_TRACK_DATE INTEGER, HISTORY_COUNT INTEGER, CREATED_ON INTEGER,"
                + " MODIFIED_ON INTEGER, USER_ID TEXT, IS_SYNC INTEGER)");
        db.execSQL("CREATE TABLE HISTORY (_id INTEGER PRIMARY KEY, REMOTE_ID TEXT, CUSTOMER_ID INTEGER, REMOTE_CUSTOMER_ID TEXT,"
                + " CONTACT_ON INTEGER, USER_PHONE TEXT, CUSTOMER_PHONE TEXT, DESCRIPTION TEXT, REASON TEXT, RETOUCH_ON INTEGER,"
                + " SHOP_VISIT_ON INTEGER, IS_DEAL INTEGER, IS_LOST INTEGER, IS_WILLING_DEAL INTEGER, DEAL_TYPE TEXT,"
                + " DEAL_CAR_NO TEXT, DEAL_PRICE INTEGER, EXPIRE_ON INTEGER, LOSE_REASON TEXT, TRACK_STATE TEXT,"
                + " RETOUCH_TASK_ID TEXT, ARRIVE_TASK_ID TEXT, INSURANCE_ID INTEGER, USER_ID TEXT, VOICE_RECORD_ID TEXT,"
                + " REMOTE_VOICE_RECORD_ID TEXT, IS_SYNC INTEGER)");
        // A fixed _id of 7 lets the history row below point to this customer.
        db.execSQL("INSERT INTO CUSTOMER (_id, REMOTE_ID, NAME, CONSULTANT_ID, USER_ID, IS_SYNC) VALUES (7, 'c101', '王强', 'u1', 'u1', 1)");
        db.execSQL("INSERT INTO HISTORY (CUSTOMER_ID, REMOTE_CUSTOMER_ID, REASON, USER_ID, IS_SYNC) VALUES (7, 'c101', '备注', 'u1', 1)");
        if (version >= 2) {
            // the tables 1→2 adds, in the shape no later step changes
            ArriveTaskDao.createTable(db, false);
            RetouchTaskDao.createTable(db, false);
            InsuranceDao.createTable(db, false);
            InsuranceCompanyDao.createTable(db, false);
            LoseReasonDao.createTable(db, false);
            TrackStatusDao.createTable(db, false);
            UserDao.createTable(db, false);
            VoiceRecordDao.createTable(db, false);
        }
        if (version >= 3) {
            // The 2→3 changes, applied by hand to a version-3 file.
            db.execSQL("ALTER TABLE HISTORY ADD COLUMN LOSE_REASON_REMARK TEXT");
            db.execSQL("CREATE UNIQUE INDEX UNIQUE_INDEX_REMOTE_ID_USER_ID ON CUSTOMER (REMOTE_ID,USER_ID)");
        }
        // The stored version tells the app's open helper which upgrade steps to run from.
        db.setVersion(version);
        db.close();
    }

    /** What MainScreen and the customer list do after a login: the sync service (tasks), then the customer list. */
    private static void syncAsTheApp() throws Exception {
        // Tasks first, then the customer list, in the app's order after a login.
        startSyncService();
        syncCustomers();
    }

    private static void startSyncService() throws Exception {
        Intent intent = new Intent(TestHost.app(), CustomerAppService.class).setAction("action_main_screen_sync");
        // Starts the service with the sync action and waits until it stops itself, which marks the
        // end of its sync.
        Service service = Robolectric.buildService(CustomerAppService.class, intent).create().startCommand(0, 1).get();
        assertTrue(TestHost.idleUntil(() -> shadowOf(service).isStoppedBySelf()));
    }

    /** As CustomerListFragment stores a page: CustomerService.sync of the parsed list. */
    private static void syncCustomers() throws Exception {
        final boolean[] done = {false};
        // One page of up to 500 customers, enough for the whole seed.
        CustomerRemoteService.getInstance().queryTotal(0, 500, 0, new AsyncCallBack<Response<String>>() {
            @Override
            public void onSuccess(Response<String> response) {
                Page<CustomerDTO> page = Constants.GSON_SDF.fromJson(response.getData(),
                        new TypeToken<Page<CustomerDTO>>() {
                        }.getType());
                // The parsed page is stored on the main looper inside the callback; done is set
                // only after the sync returns.
                CustomerService.getInstance().sync(page.getData(), 0);
                done[0] = true;
            }
        });
        assertTrue(TestHost.idleUntil(() -> done[0]));
    }
}
