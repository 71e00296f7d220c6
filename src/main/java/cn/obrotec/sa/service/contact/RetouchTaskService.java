/*
 * Keeps the local store of follow-up tasks in step with the server, using a greenDAO
 * RetouchTaskDao fetched once from the app's DaoSession by the lazily created singleton. Plain
 * CRUD methods pass straight to the DAO. The "Own" methods filter by the current user's id from
 * App.getCurrentUser(). "Up to today" means a ScheduleDate earlier than tomorrow's midnight. sync is
 * the main write path: it replaces the user's tasks with a server list, first saving any customers
 * not stored locally so that every task can point at a stored Customer.
 */
package cn.obrotec.sa.service.contact;

import cn.obrotec.sa.App;
import cn.obrotec.sa.dao.Customer;
import cn.obrotec.sa.dao.DaoSession;
import cn.obrotec.sa.dao.RetouchTask;
import cn.obrotec.sa.dao.RetouchTaskDao;
import cn.obrotec.sa.dto.contact.RetouchTaskDTO;
import cn.obrotec.sa.remote.Page;
import cn.obrotec.sa.service.lead.CustomerService;
import cn.obrotec.sa.util.DateUtil;
import cn.obrotec.sa.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 回访 Service
 */
public class RetouchTaskService {
    private static RetouchTaskService instance;
    private DaoSession mDaoSession;
    private RetouchTaskDao retouchTaskDao;
    private static Date halfYearAfterZero;
    private static Date nextYearZero;

    private RetouchTaskService() {
    }

    public static RetouchTaskService getInstance() {
        if (instance == null) {
            instance = new RetouchTaskService();
            instance.mDaoSession = App.getDaoSession();
            instance.retouchTaskDao = instance.mDaoSession.getRetouchTaskDao();
        }
        // 每次获取实例时重新计算日期边界
        Calendar c = Calendar.getInstance();
        // The calendar moves to the 1st of this month at 00:00 and then one day on, so any day in
        // March yields the 2nd of March at 00:00.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);
        halfYearAfterZero = c.getTime();

        // Month 1 is February, because Calendar months count from 0; after the year is advanced,
        // any day in March yields the 1st of February of the next year at 00:00.
        c.set(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.YEAR, 1);
        nextYearZero = c.getTime();

        return instance;
    }

    public RetouchTask load(String id) {
        return retouchTaskDao.load(id);
    }

    public List<RetouchTask> loadAll() {
        return retouchTaskDao.loadAll();
    }

    public List<RetouchTask> query(String where, String... params) {
        return retouchTaskDao.queryRaw(where, params);
    }

    public long save(RetouchTask retouchTask) {
        return retouchTaskDao.insertOrReplace(retouchTask);
    }

    /**
     * All tasks are written in one transaction, so a failure part-way writes none of the batch; a
     * null or empty list returns before a transaction opens.
     */
    public void saveLists(final List<RetouchTask> list) {
        if (list == null || list.isEmpty()) return;
        retouchTaskDao.getSession().runInTx(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < list.size(); i++) {
                    RetouchTask retouchTask = list.get(i);
                    retouchTaskDao.insertOrReplace(retouchTask);
                }
            }
        });
    }

    public void deleteAll() {
        retouchTaskDao.deleteAll();
    }

    public void delete(String id) {
        retouchTaskDao.deleteByKey(id);
    }

    public void delete(RetouchTask retouchTask) {
        retouchTaskDao.delete(retouchTask);
    }

    /**
     * listOwn 当前用户截至今天（含）的回访，总数为当前用户全部回访
     */
    public Page<RetouchTask> listOwn(int pageNo, int pageSize) {
        Page<RetouchTask> page = new Page<RetouchTask>();
        List<RetouchTask> list = retouchTaskDao.queryBuilder()
                .where(RetouchTaskDao.Properties.UserId.eq(App.getCurrentUser().getId())
                        , RetouchTaskDao.Properties.ScheduleDate.lt(DateUtil.getTomorrowZero())
                ).offset(pageNo).limit(pageSize).list();
        page.setData(list);
        page.setTotal(retouchTaskDao.queryBuilder().where(RetouchTaskDao.Properties.UserId.eq(App.getCurrentUser().getId())).count());
        return page;
    }

    /**
     * deleteOwn 删除当前用户回访
     */
    public void deleteOwn() {
        // The delete runs in SQL without visiting entities, so objects already loaded into the
        // session cache stay there.
        retouchTaskDao.queryBuilder().where(RetouchTaskDao.Properties.UserId.eq(App.getCurrentUser().getId())).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * countBeforeTodayOwn 计算当前用户截至今天（含）的回访
     */
    public long countBeforeTodayOwn() {
        return retouchTaskDao.queryBuilder().where(RetouchTaskDao.Properties.UserId.eq(App.getCurrentUser().getId())
                , RetouchTaskDao.Properties.ScheduleDate.lt(DateUtil.getTomorrowZero())).count();
    }

    /**
     * sync 用服务器数据替换当前用户回访，并保存本地没有的客户
     */
    public void sync(List<RetouchTaskDTO> list) {
        List<RetouchTask> itemsNew = new ArrayList<>();
        // A null list leaves local data untouched, while an empty list clears the user's tasks.
        if (list != null && list.size() > 0) {
            List<Customer> customerNewList = new ArrayList<>();
            Map<String, Customer> customerNewMap = new HashMap<>();
            for (RetouchTaskDTO retouchTaskDTO : list) {

                //过滤无客户信息数据
                if (retouchTaskDTO.getCustomer() == null || retouchTaskDTO.getCustomer().getId() == null || "".equals(retouchTaskDTO.getCustomer().getId()))
                    continue;

                RetouchTask retouchTask = retouchTaskDTO.toRetouchTask();
                itemsNew.add(retouchTask);

                // The customer is looked up in order: a stored customer of this user with the
                // remote id, then one created earlier in this batch, then a new one built from the
                // DTO; the map stops two tasks for the same unseen customer from creating two
                // rows.
                Customer customer = CustomerService.getInstance().getByRemoteIdOwn(retouchTaskDTO.getCustomer().getId());
                if (customer == null) {
                    customer = customerNewMap.get(retouchTask.getRemoteCustomerId());
                }
                if (customer == null) {
                    customer = retouchTaskDTO.getCustomer().toCustomer();
                    if (StringUtil.isEmpty(customer.getConsultantId())) {
                        customer.setConsultantId(App.getCurrentUser().getId());
                        customer.setConsultant(App.getCurrentUser().getName());
                    }
                    customerNewList.add(customer);
                    customerNewMap.put(customer.getRemoteId(), customer);
                }
                retouchTask.setCustomer(customer);
            }
            // Customers are saved before the tasks, because a task can only hold a customerId once
            // its customer has a key.
            if (customerNewList != null && customerNewList.size() > 0) {
                CustomerService.getInstance().saveLists(customerNewList);
            }
            // A task linked to a new customer got a null customerId at setCustomer time, so
            // setting the customer again after the save copies the key it now has.
            for (RetouchTask retouchTask : itemsNew) {
                if (retouchTask.getCustomerId() == null) {
                    retouchTask.setCustomer(customerNewMap.get(retouchTask.getRemoteCustomerId()));
                }
            }
            // Delete then insert, so tasks the server no longer returns disappear locally; these
            // are two separate calls.
            RetouchTaskService.getInstance().deleteOwn();
            RetouchTaskService.getInstance().saveLists(itemsNew);
        } else if (list != null && list.size() == 0){
            RetouchTaskService.getInstance().deleteOwn();
        }
    }

    /**
     * Removes the customer's tasks for every user, and loaded entities stay in the session cache.
     */
    public void deleteByCustomerId(Long customerId) {
        retouchTaskDao.queryBuilder()
                .where(RetouchTaskDao.Properties.CustomerId.eq(customerId))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }
}
