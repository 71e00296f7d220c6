/*
 * Reads and writes Customer rows through a greenDAO session taken from App, mostly limited to rows
 * whose ConsultantId and UserId both equal the current user's id. A single shared instance is
 * used; every getInstance call also refreshes three static month numbers (this month, next, the
 * one after), which the month-filtered list methods compare against the rows' month columns.
 * listAll picks one of those list methods from the static status string in MainScreen. sync turns
 * server DTOs into Customer rows, reusing local ids matched by remote id so that insertOrReplace
 * overwrites them. When the server returns an empty list, sync instead deletes the matching local
 * customers together with their tasks, call histories and voice recordings.
 */
package cn.obrotec.sa.service.lead;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.CustomerDao;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.History;
import cn.obrotec.sa.dto.lead.ContactItemAdv;
import cn.obrotec.sa.dto.lead.CustomerDTO;
import cn.obrotec.sa.service.contact.ArriveTaskService;
import cn.obrotec.sa.service.contact.HistoryService;
import cn.obrotec.sa.service.contact.RetouchTaskService;
import cn.obrotec.sa.service.contact.VoiceRecordService;
import cn.obrotec.sa.ui.MainScreen;
import cn.obrotec.sa.util.StringUtil;
import cn.obrotec.sa.util.XLog;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerService {

    /**
     * Created on the first getInstance call; the private constructor leaves it and both DAO fields
     * unset until then.
     */
    private static CustomerService instance;

    private CustomerDao customerDao;
    private DaoSession mDaoSession;
    /**
     * Calendar.MONTH values (0 to 11), static and overwritten on each getInstance call, so they
     * follow the clock at the most recent call.
     */
    private static int nextMonth;
    private static int thirdMonth;
    private static int thisMonth;



    private CustomerService() {

    }

    /**
     * Repeat calls return the same instance; only the three month fields change between calls.
     */
    public static CustomerService getInstance() {
        if (instance == null) {
            instance = new CustomerService();
            // customerDao is taken from this session, so the session must be set first.
            instance.mDaoSession = App.getDaoSession();
            instance.customerDao = instance.mDaoSession.getCustomerDao();
        }
        Calendar c = Calendar.getInstance();
        // 月份从0计数, 依次记录本月、下月、下下月
        thisMonth = c.get(Calendar.MONTH);
        // Calendar.add rolls over the year, so in November (MONTH 10) this gives nextMonth 11 and
        // then thirdMonth 0 (January).
        c.add(Calendar.MONTH, 1);
        nextMonth = c.get(Calendar.MONTH);
        c.add(Calendar.MONTH, 1);
        thirdMonth = c.get(Calendar.MONTH);

        return instance;
    }

    /**
     * Looks the row up by primary key; greenDAO returns null when no row has that id.
     */
    public Customer load(final Long id) {
        return customerDao.load(id);
    }

    public List<Customer> loadAll() {
        return customerDao.loadAll();
    }

    /**
     * The where text is appended to the DAO's SELECT, and params fill its ? placeholders in order.
     */
    public List<Customer> query(String where, String... params) {
        return customerDao.queryRaw(where, params);
    }

    /**
     * Returns the row id; a customer whose id is already in the table replaces that row instead of
     * adding one.
     */
    public long save(Customer customer) {
        return customerDao.insertOrReplace(customer);
    }

    /**
     * 将一组数据保存为客户表
     *
     * @param list
     */
    public void saveLists(final List<Customer> list) {
        // Null or empty input writes nothing and opens no transaction.
        if (list == null || list.isEmpty()) {
            return;
        }
        // All inserts run in one transaction, so a failure in any insert rolls back the whole
        // batch rather than leaving part of it saved.
        customerDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    Customer entity = list.get(i);
                    customerDao.insertOrReplace(entity);
                }
            }
        });
    }

    public void deleteAll() {
        customerDao.deleteAll();
    }

    public void delete(final Long id) {
        customerDao.deleteByKey(id);
    }
    public void delete(final Customer customer) {
        customerDao.delete(customer);
    }
    /**
     * 根据phone获取客户数据
     *
     * @param phone
     * @return
     */
    public Customer getByPhone(String phone) {

        // Unlike the Own variants below, this matches UserId only, not ConsultantId. No order is
        // set, so with several matching rows which one comes first is not fixed.
        List<Customer> list = customerDao.queryBuilder()
                .where(CustomerDao.Properties.Phone.eq(phone),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()))
                .list();
        return (list == null || list.size() <= 0) ? null : list.get(0);

    }

    /**
     * Same as getByPhone but also requires ConsultantId to equal the current user's id.
     */
    public Customer getByPhoneOwn(String phone) {
        List<Customer> list = customerDao.queryBuilder()
                .where(CustomerDao.Properties.Phone.eq(phone),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()))
                .list();
        return (list == null || list.size() <= 0) ? null : list.get(0);
    }

    /**
     * sync uses this to find an existing local copy of a server record; null means the record is
     * new.
     */
    public Customer getByRemoteIdOwn(String remoteId) {
        List<Customer> list = customerDao.queryBuilder()
                .where(CustomerDao.Properties.RemoteId.eq(remoteId),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()))
                .list();
        return (list == null || list.size() <= 0) ? null : list.get(0);
    }

    /**
     * dueMonth 0, 1 and 2 select this month, next month and the month after by
     * InsuranceEndOnMonth; any other value returns an empty list. The filter holds no year, so a
     * row from any year with the same month number matches. Results are newest InsuranceEndOn
     * first.
     */
    public List<Customer> listAllOwn(int dueMonth) {

        List<Customer> list = new ArrayList<>();
        switch (dueMonth){
            case 0:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(thisMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
            case 1:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(nextMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
            case 2:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(thirdMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
        }

        return list;
    }




    /**
     * The status string is a static field on MainScreen, so the result depends on what the screen
     * last set. The four fixed strings choose their dedicated lists; any other value goes to
     * listOtherOwn, which uses the string itself as the track state.
     */
    public List<Customer> listAll(int dueMonth) {
        List<Customer> list = new ArrayList<>();
        if ("到期".equals(MainScreen.customerStatus)) {
            list =listExpireOwn(dueMonth);
        } else if ("意向成交".equals(MainScreen.customerStatus)) {
            list = listWillingOwn(dueMonth);
        } else if ("已续保".equals(MainScreen.customerStatus)) {
            list = listDealOwn(dueMonth);
        } else if ("已战败".equals(MainScreen.customerStatus)) {
            list = listLoseOwn(dueMonth);
        } else {
            list =listOtherOwn(dueMonth);
        }

        return list;
    }


    /**
     * Filters by LatestTrackState equal to MainScreen.customerStatus, and by
     * InsurancePreEndOnMonth rather than InsuranceEndOnMonth.
     */
    public List<Customer> listOtherOwn(int dueMonth) {
        List<Customer> list = new ArrayList<>();
        switch (dueMonth){
            case 0:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq(MainScreen.customerStatus),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(thisMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
            case 1:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq(MainScreen.customerStatus),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(nextMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
            case 2:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq(MainScreen.customerStatus),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(thirdMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
        }
        return  list;
    }



    /**
     * Has no track-state filter; it differs from listAllOwn only in comparing
     * InsurancePreEndOnMonth instead of InsuranceEndOnMonth.
     */
    public List<Customer> listExpireOwn(int dueMonth) {
        List<Customer> list = new ArrayList<>();
        switch (dueMonth){
            case 0:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(thisMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
            case 1:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(nextMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
            case 2:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(thirdMonth)).orderDesc(CustomerDao.Properties.InsuranceEndOn).list();
                break;
        }
        return  list;
    }
    /**
     * Fixed state "意向成交", month taken from InsuranceEndOnMonth, ordered by most recent
     * LatestTrackDate. dueMonth outside 0 to 2 returns an empty list.
     */
    public List<Customer> listWillingOwn(int dueMonth) {
        List<Customer> list = new ArrayList<>();
        switch (dueMonth){
            case 0:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("意向成交"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(thisMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
            case 1:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("意向成交"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(nextMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
            case 2:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("意向成交"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(thirdMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
        };

        return list;
    }

    /**
     * Fixed state "已续保"; unlike the willing and lost lists this one matches
     * InsurancePreEndOnMonth.
     */
    public List<Customer> listDealOwn(int dueMonth) {
        List<Customer> list = new ArrayList<>();
        switch (dueMonth){
            case 0:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("已续保"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(thisMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
            case 1:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("已续保"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(nextMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
            case 2:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("已续保"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsurancePreEndOnMonth.eq(thirdMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;

        }
        return  list;

    }


    /**
     * Fixed state "已战败" matched against InsuranceEndOnMonth, newest LatestTrackDate first.
     */
    public List<Customer> listLoseOwn(int dueMonth) {
        List<Customer> list = new ArrayList<>();
        switch (dueMonth){
            case 0:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("已战败"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(thisMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
            case 1:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("已战败"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(nextMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
            case 2:
                list = customerDao.queryBuilder().where(CustomerDao.Properties.LatestTrackState.eq("已战败"),CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.InsuranceEndOnMonth.eq(thirdMonth)).orderDesc(CustomerDao.Properties.LatestTrackDate).list();
                break;
        }
        return list;
    }


    /**
     * 根据条件查询客户
     *
     * @param searchData
     * @return
     */
    public List<Customer> searchOwn(String searchData) {
        QueryBuilder<Customer> qb = customerDao.queryBuilder();
        // Null and the empty string both take the else branch and return every customer owned by
        // the current user.
        if (searchData != null && !searchData.equals("")) {
            // Wrapping in % makes LIKE a contains match, so "138" becomes "%138%" and matches any
            // phone, name or car type holding 138.
            String param = "%" + searchData + "%";
            // With a search term, as without one, ConsultantId and UserId are matched, and phone,
            // name and car type are each matched as substrings.
            qb.where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()), CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()), qb.or(
                    CustomerDao.Properties.Phone.like(param),
                    CustomerDao.Properties.Name.like(param),
                    CustomerDao.Properties.CarType.like(param)));
        } else {
            qb.where(CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId()));
        }
        // Both branches share this ordering: most recently tracked customers first.
        return qb.orderDesc(CustomerDao.Properties.LatestTrackDate).list();
    }




    /**
     * 根据use_id找到没上传的客户信息
     *
     * @return
     */
    public List<Customer> listUnSync() {
        QueryBuilder<Customer> qb = customerDao.queryBuilder();

        // A null IsSync is treated like false, so rows that never had the flag set are also
        // returned as needing upload.
        qb.where(
                qb.or(CustomerDao.Properties.IsSync.isNull(), CustomerDao.Properties.IsSync.eq(false)),
                CustomerDao.Properties.ConsultantId.eq(App.getCurrentUser().getId()),
                CustomerDao.Properties.UserId.eq(App.getCurrentUser().getId())
        );
        return qb.list();
    }


    /**
     * 过滤出新的联系人
     *
     * @param phoneList 电话列表混合
     * @return 电话列表中, 客户中没有的.
     */
    public List<ContactItemAdv> filterNewCustomer(List<ContactItemAdv> phoneList) {
        // Only this month's customers (listAllOwn with 0, filtered by InsuranceEndOnMonth) are
        // checked, so a contact whose phone belongs to a customer due in another month is still
        // returned as new.
        List<Customer> customerList = listAllOwn(0);
        Map<String, Customer> map = new HashMap<>();
        for (Customer customer : customerList) {
            // Customers without a phone are left out, so they never cause a contact to be
            // filtered.
            if (StringUtil.isNotEmpty(customer.getPhone())) {
                map.put(customer.getPhone(), customer);
            }
        }

        List<ContactItemAdv> phoneListReturn = new ArrayList<>();
        for (ContactItemAdv contactItemAdv : phoneList) {
            // Exact string match on the phone; the returned list keeps phoneList's order.
            if (!map.containsKey(contactItemAdv.getContactItem().getPhone())) {
                phoneListReturn.add(contactItemAdv);
            }
        }
        return phoneListReturn;
    }

    /**
     * 数据同步之数据转换, 过程如下:
     * 1. 将上行的 list<CustomerDTO> 数据转为 List<Customer>
     * 2. 如本地有相同 remote_id 的数据, 沿用本地 id 替换本地数据; 否则插入为新数据
     * 3. 返回转换后的全部客户列表
     * 4. 如 list 为空列表, 删除该状态下的本地客户数据
     *
     * @param list
     */
    public List<Customer> sync(List<CustomerDTO> list, int status) {
        // A null list gives an empty result and touches nothing; an empty list also gives an empty
        // result but first deletes local data for that status.
        List<Customer> itemsNew = new ArrayList<>();

        if (list != null && list.size() > 0) {
            List<Customer> toSaveList = new ArrayList<>();
            for (CustomerDTO dto : list) {
                Customer customer = dto.toCustomer();
                itemsNew.add(customer);

                // 查询:Customer是否是已经存在的数据,如果存在将id赋值给新的数据,direcly replace it
                Customer customerLocal = CustomerService.getInstance().getByRemoteIdOwn(customer.getRemoteId());
                // Taking the local id makes insertOrReplace in saveLists overwrite the existing
                // row instead of adding a duplicate for the same remote id.
                if (customerLocal != null) {
                    customer.setId(customerLocal.getId());
                }
                toSaveList.add(customer);
            }
            // All lookups finish before this single transactional save. The returned list holds
            // the same Customer objects that were saved.
            CustomerService.getInstance().saveLists(toSaveList);
            return itemsNew;
        }else{
            if(list != null && list.size()==0){
                deleteCustomersData(status);
            }

        }

        return itemsNew;
    }

    /**
     *
     * 删除服务器没有返回的所有客户相关的历史数据
     * @param status
     */
    public void deleteCustomersData(int status) {
        List<Customer> customers = null;
        // status 0, 1, 2, 3 and 5 pick the all, willing, renewed, lost and other lists; any other
        // value leaves customers null and deletes nothing.
        switch (status) {
            case 0:
                // MainScreen.timeScop is passed as dueMonth, so it must be 0 to 2 for any rows to
                // be found.
                customers = CustomerService.getInstance().listAllOwn(MainScreen.timeScop);
                break;
            case 1:
                customers = CustomerService.getInstance().listWillingOwn(MainScreen.timeScop);
                break;
            case 2:
                customers = CustomerService.getInstance().listDealOwn(MainScreen.timeScop);
                break;
            case 3:
                customers = CustomerService.getInstance().listLoseOwn(MainScreen.timeScop);
                break;
            case 5:
                customers = CustomerService.getInstance().listOtherOwn(MainScreen.timeScop);
                break;
        }
        if(customers !=null){
            if (customers.size()>0){
                for(Customer customer:customers){
                    deleteAllCustomerData(customer.getId());
                }
            }
        }

    }

    /**
     *  删除客户和相关的所有任务
     * @param id
     */
    public void deleteAllCustomerData(Long id) {

        // The two task deletes are not wrapped in try, so an exception here stops the method
        // before the histories and the customer row are deleted.
        RetouchTaskService.getInstance().deleteByCustomerId(id);
        ArriveTaskService.getInstance().deleteByCustomerId(id);
        // 删除通话记录
        List<History> historyList = HistoryService.getInstance().listByCustomerId(id);
        // The voice-record delete and the history delete each have their own try, so a failure in
        // one is logged and the loop still continues with the other and with later histories.
        for (History history : historyList) {

            // 删除语音录制文件
            try {
                if (history.getVoiceRecord() != null && history.getVoiceRecord().getName() != null) {
                    VoiceRecordService.getInstance().delete(history.getVoiceRecord().getName());
                }
            } catch (Exception e) {
                XLog.d("删除voiceRecord失败:" + history);
            }
            try {
                if (history.getId() != null) {
                    HistoryService.getInstance().delete(history.getId());
                }
            } catch (Exception e) {
                XLog.d("删除history失败:" + history);
            }
        }
        // The customer row goes last, after all its dependent data, so any exception in the task
        // deletes leaves the customer in place.
        CustomerService.getInstance().delete(id);
    }
}
