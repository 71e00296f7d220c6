package cn.obrotec.sa.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity for one shop-visit task; mapped to table ARRIVE_TASK.
 */
public class ArriveTask {

    private String id;
    private Long customerId;
    private String remoteCustomerId;
    private Date scheduleDate;
    private Integer historyCount;
    private String userId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Customer customer;
    private Long customer__resolvedKey;

    public ArriveTask() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getRemoteCustomerId() {
        return remoteCustomerId;
    }

    public void setRemoteCustomerId(String remoteCustomerId) {
        this.remoteCustomerId = remoteCustomerId;
    }

    public Date getScheduleDate() {
        return scheduleDate;
    }

    public void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public Integer getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(Integer historyCount) {
        this.historyCount = historyCount;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** To-one relationship, resolved on first access. */
    public Customer getCustomer() {
        Long __key = this.customerId;
        if (customer__resolvedKey == null || !customer__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CustomerDao targetDao = daoSession.getCustomerDao();
            Customer customerNew = targetDao.load(__key);
            synchronized (this) {
                customer = customerNew;
                customer__resolvedKey = __key;
            }
        }
        return customer;
    }

    public void setCustomer(Customer customer) {
        synchronized (this) {
            this.customer = customer;
            customerId = customer == null ? null : customer.getId();
            customer__resolvedKey = customerId;
        }
    }

    /** Links the to-one user by copying its key. */
    public void setUser(User user) {
        userId = user == null ? null : user.getId();
    }

}
