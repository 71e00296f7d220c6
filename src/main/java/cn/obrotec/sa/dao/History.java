/*
 * Holds one history record for a greenDAO-backed store: plain fields mirror its columns, and six
 * to-one links (customer, retouch task, arrive task, insurance, user, voice record) are loaded
 * lazily through a DaoSession. The session is injected by __setDaoSession, which also fetches the
 * HistoryDao; until then the relation getters and delete, update and refresh throw DaoException.
 * Each relation caches the object it last loaded together with the key it was loaded for, and its
 * getter calls the target DAO only when that cached key is null or differs from the current
 * foreign-key field. Relation setters write the object, the foreign key and the cached key
 * together, so a later getter can return the assigned object without a database round trip.
 */
package cn.obrotec.sa.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

public class History {

    private Long id;
    private String remoteId;
    /**
     * Foreign key read by getCustomer and written by setCustomer; remoteCustomerId below is never
     * touched by either, so the two can drift apart.
     */
    private Long customerId;
    private String remoteCustomerId;
    private java.util.Date contactOn;
    private String userPhone;
    private String customerPhone;
    private String description;
    private String reason;
    private Date retouchOn;
    private Date shopVisitOn;
    /**
     * These Boolean wrappers can hold null as well as true or false, so callers unboxing them must
     * handle the null case.
     */
    private Boolean isDeal;
    private Boolean isLost;
    private Boolean isWillingDeal;
    private String dealType;
    private String dealCarNo;
    /**
     * Nullable Integer; unboxing an unset price throws NullPointerException.
     */
    private Integer dealPrice;
    private Date expireOn;
    private String loseReason;
    private String loseReasonRemark;
    private String trackState;
    /**
     * String keys for the retouch task, arrive task, user and voice record relations, while
     * insuranceId is a Long like customerId.
     */
    private String retouchTaskId;
    private String arriveTaskId;
    private Long insuranceId;
    private String userId;
    /**
     * setVoiceRecord fills this from VoiceRecord.getName rather than from an id getter.
     */
    private String voiceRecordId;
    private String remoteVoiceRecordId;
    private Boolean isSync;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient HistoryDao myDao;

    private Customer customer;
    /**
     * Key value the cached customer was loaded for; null means nothing has been resolved yet, or
     * the last resolution was for a null key.
     */
    private Long customer__resolvedKey;

    private RetouchTask retouchTask;
    private String retouchTask__resolvedKey;

    private ArriveTask arriveTask;
    private String arriveTask__resolvedKey;

    private Insurance insurance;
    private Long insurance__resolvedKey;

    private User user;
    private String user__resolvedKey;

    private VoiceRecord voiceRecord;
    private String voiceRecord__resolvedKey;

    /**
     * Empty constructor leaves every field null, including daoSession, so the entity starts
     * detached.
     */
    public History() {
    }

    public History(Long id) {
        this.id = id;
    }

    /**
     * Assigns every column field in declared order but no session or relation cache, so relation
     * getters still hit the DAO on first use and throw if the entity is detached.
     */
    public History(Long id, String remoteId, Long customerId, String remoteCustomerId, Date contactOn, String userPhone, String customerPhone, String description, String reason, Date retouchOn, Date shopVisitOn, Boolean isDeal, Boolean isLost, Boolean isWillingDeal, String dealType, String dealCarNo, Integer dealPrice, Date expireOn, String loseReason, String loseReasonRemark, String trackState, String retouchTaskId, String arriveTaskId, Long insuranceId, String userId, String voiceRecordId, String remoteVoiceRecordId, Boolean isSync) {
        this.id = id;
        this.remoteId = remoteId;
        this.customerId = customerId;
        this.remoteCustomerId = remoteCustomerId;
        this.contactOn = contactOn;
        this.userPhone = userPhone;
        this.customerPhone = customerPhone;
        this.description = description;
        this.reason = reason;
        this.retouchOn = retouchOn;
        this.shopVisitOn = shopVisitOn;
        this.isDeal = isDeal;
        this.isLost = isLost;
        this.isWillingDeal = isWillingDeal;
        this.dealType = dealType;
        this.dealCarNo = dealCarNo;
        this.dealPrice = dealPrice;
        this.expireOn = expireOn;
        this.loseReason = loseReason;
        this.loseReasonRemark = loseReasonRemark;
        this.trackState = trackState;
        this.retouchTaskId = retouchTaskId;
        this.arriveTaskId = arriveTaskId;
        this.insuranceId = insuranceId;
        this.userId = userId;
        this.voiceRecordId = voiceRecordId;
        this.remoteVoiceRecordId = remoteVoiceRecordId;
        this.isSync = isSync;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: both daoSession and myDao become null, and later
        // relation or persistence calls throw DaoException.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getHistoryDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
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

    public java.util.Date getContactOn() {
        return contactOn;
    }

    public void setContactOn(java.util.Date contactOn) {
        this.contactOn = contactOn;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Date getRetouchOn() {
        return retouchOn;
    }

    public void setRetouchOn(Date retouchOn) {
        this.retouchOn = retouchOn;
    }

    public Date getShopVisitOn() {
        return shopVisitOn;
    }

    public void setShopVisitOn(Date shopVisitOn) {
        this.shopVisitOn = shopVisitOn;
    }

    public Boolean getIsDeal() {
        return isDeal;
    }

    public void setIsDeal(Boolean isDeal) {
        this.isDeal = isDeal;
    }

    public Boolean getIsLost() {
        return isLost;
    }

    public void setIsLost(Boolean isLost) {
        this.isLost = isLost;
    }

    public Boolean getIsWillingDeal() {
        return isWillingDeal;
    }

    public void setIsWillingDeal(Boolean isWillingDeal) {
        this.isWillingDeal = isWillingDeal;
    }

    public String getDealType() {
        return dealType;
    }

    public void setDealType(String dealType) {
        this.dealType = dealType;
    }

    public String getDealCarNo() {
        return dealCarNo;
    }

    public void setDealCarNo(String dealCarNo) {
        this.dealCarNo = dealCarNo;
    }

    public Integer getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(Integer dealPrice) {
        this.dealPrice = dealPrice;
    }

    public Date getExpireOn() {
        return expireOn;
    }

    public void setExpireOn(Date expireOn) {
        this.expireOn = expireOn;
    }

    public String getLoseReason() {
        return loseReason;
    }

    public void setLoseReason(String loseReason) {
        this.loseReason = loseReason;
    }

    public String getLoseReasonRemark() {
        return loseReasonRemark;
    }

    public void setLoseReasonRemark(String loseReasonRemark) {
        this.loseReasonRemark = loseReasonRemark;
    }

    public String getTrackState() {
        return trackState;
    }

    public void setTrackState(String trackState) {
        this.trackState = trackState;
    }

    public String getRetouchTaskId() {
        return retouchTaskId;
    }

    public void setRetouchTaskId(String retouchTaskId) {
        this.retouchTaskId = retouchTaskId;
    }

    public String getArriveTaskId() {
        return arriveTaskId;
    }

    public void setArriveTaskId(String arriveTaskId) {
        this.arriveTaskId = arriveTaskId;
    }

    public Long getInsuranceId() {
        return insuranceId;
    }

    public void setInsuranceId(Long insuranceId) {
        this.insuranceId = insuranceId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVoiceRecordId() {
        return voiceRecordId;
    }

    public void setVoiceRecordId(String voiceRecordId) {
        this.voiceRecordId = voiceRecordId;
    }

    public String getRemoteVoiceRecordId() {
        return remoteVoiceRecordId;
    }

    public void setRemoteVoiceRecordId(String remoteVoiceRecordId) {
        this.remoteVoiceRecordId = remoteVoiceRecordId;
    }

    public Boolean getIsSync() {
        return isSync;
    }

    public void setIsSync(Boolean isSync) {
        this.isSync = isSync;
    }

    /** To-one relationship, resolved on first access. */
    public Customer getCustomer() {
        // Snapshotting the key into a local means the load and the cached key use the same value
        // even if customerId is changed by another thread during the call.
        Long __key = this.customerId;
        // Example: with customerId 5 and nothing cached, this loads id 5 and records 5; a second
        // call sees 5 equals 5 and returns the cached object; after setCustomerId(7) the next call
        // reloads. When customerId is null, the resolved key is set to null, so every call reaches
        // the DAO again.
        if (customer__resolvedKey == null || !customer__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // The detached check comes only after a cache miss, so a cached relation is still
                // readable without a session.
                throw new DaoException("Entity is detached from DAO context");
            }
            CustomerDao targetDao = daoSession.getCustomerDao();
            // The load runs outside the lock, so the database call does not hold this object's
            // monitor; only the cache update below is guarded.
            Customer customerNew = targetDao.load(__key);
            // The object and its resolved key are swapped under one lock so the setter cannot
            // interleave and leave them mismatched.
            synchronized (this) {
                customer = customerNew;
            	customer__resolvedKey = __key;
            }
        }
        // May be null when the load found no row for the key.
        return customer;
    }

    public void setCustomer(Customer customer) {
        // The same monitor as in getCustomer keeps the object, foreign key and resolved key in
        // step.
        synchronized (this) {
            this.customer = customer;
            // A customer whose getId is still null, or a null argument, clears the foreign key.
            customerId = customer == null ? null : customer.getId();
            // Marking the key as resolved lets a non-null assignment be read back without a
            // session; after a null assignment, the next getCustomer goes to the DAO and throws if
            // the entity is detached.
            customer__resolvedKey = customerId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public RetouchTask getRetouchTask() {
        // Same lazy pattern as getCustomer, keyed by the String retouchTaskId.
        String __key = this.retouchTaskId;
        if (retouchTask__resolvedKey == null || retouchTask__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RetouchTaskDao targetDao = daoSession.getRetouchTaskDao();
            RetouchTask retouchTaskNew = targetDao.load(__key);
            synchronized (this) {
                retouchTask = retouchTaskNew;
            	retouchTask__resolvedKey = __key;
            }
        }
        return retouchTask;
    }

    public void setRetouchTask(RetouchTask retouchTask) {
        synchronized (this) {
            this.retouchTask = retouchTask;
            // Takes the foreign key from the task's getId, or null when the argument is null.
            retouchTaskId = retouchTask == null ? null : retouchTask.getId();
            retouchTask__resolvedKey = retouchTaskId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public ArriveTask getArriveTask() {
        // Same lazy pattern, keyed by the String arriveTaskId and loaded through ArriveTaskDao.
        String __key = this.arriveTaskId;
        if (arriveTask__resolvedKey == null || arriveTask__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArriveTaskDao targetDao = daoSession.getArriveTaskDao();
            ArriveTask arriveTaskNew = targetDao.load(__key);
            synchronized (this) {
                arriveTask = arriveTaskNew;
            	arriveTask__resolvedKey = __key;
            }
        }
        return arriveTask;
    }

    public void setArriveTask(ArriveTask arriveTask) {
        synchronized (this) {
            this.arriveTask = arriveTask;
            arriveTaskId = arriveTask == null ? null : arriveTask.getId();
            arriveTask__resolvedKey = arriveTaskId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Insurance getInsurance() {
        // Same lazy pattern as getCustomer, with a Long key compared through equals.
        Long __key = this.insuranceId;
        if (insurance__resolvedKey == null || !insurance__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            InsuranceDao targetDao = daoSession.getInsuranceDao();
            Insurance insuranceNew = targetDao.load(__key);
            synchronized (this) {
                insurance = insuranceNew;
            	insurance__resolvedKey = __key;
            }
        }
        return insurance;
    }

    public void setInsurance(Insurance insurance) {
        synchronized (this) {
            this.insurance = insurance;
            // An insurance without an id yet, or a null argument, leaves insuranceId null.
            insuranceId = insurance == null ? null : insurance.getId();
            insurance__resolvedKey = insuranceId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        // Same lazy pattern, keyed by the String userId and loaded through UserDao.
        String __key = this.userId;
        if (user__resolvedKey == null || user__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            UserDao targetDao = daoSession.getUserDao();
            User userNew = targetDao.load(__key);
            synchronized (this) {
                user = userNew;
            	user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        synchronized (this) {
            this.user = user;
            userId = user == null ? null : user.getId();
            user__resolvedKey = userId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public VoiceRecord getVoiceRecord() {
        // Same lazy pattern, keyed by the String voiceRecordId and loaded through VoiceRecordDao.
        String __key = this.voiceRecordId;
        if (voiceRecord__resolvedKey == null || voiceRecord__resolvedKey != __key) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VoiceRecordDao targetDao = daoSession.getVoiceRecordDao();
            VoiceRecord voiceRecordNew = targetDao.load(__key);
            synchronized (this) {
                voiceRecord = voiceRecordNew;
            	voiceRecord__resolvedKey = __key;
            }
        }
        return voiceRecord;
    }

    public void setVoiceRecord(VoiceRecord voiceRecord) {
        synchronized (this) {
            this.voiceRecord = voiceRecord;
            // The stored key is the record's name, so getVoiceRecord later passes that name to
            // VoiceRecordDao.load.
            voiceRecordId = voiceRecord == null ? null : voiceRecord.getName();
            voiceRecord__resolvedKey = voiceRecordId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs a prior __setDaoSession with a non-null session; a detached entity throws before
        // any database work.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Writes this entity's current field values through the HistoryDao attached by
        // __setDaoSession.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Reloads this entity's column fields from the database into this same object through the
        // attached HistoryDao.
        myDao.refresh(this);
    }

}
