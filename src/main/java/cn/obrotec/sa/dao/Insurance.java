/*
 * Holds one row of the INSURANCE table as plain fields that InsuranceDao fills from a cursor and
 * binds back into statements. It also holds a lazily resolved link to a Customer. The DAO injects
 * its DaoSession through __setDaoSession when it attaches the entity, and getCustomer needs that
 * session to look the customer up. getCustomer caches the loaded customer against the customerId
 * it used. setCustomer keeps customer, customerId and that cache key in step.
 */
package cn.obrotec.sa.dao;

import de.greenrobot.dao.DaoException;

import java.util.Date;

/**
 * Entity for one insurance record of a customer; mapped to table INSURANCE.
 */
public class Insurance {

    /**
     * Local row key; null until the first insert, when InsuranceDao writes the row id SQLite
     * assigned back into it.
     */
    private Long id;
    private String remoteId;
    private Long customerId;
    private String customerName;
    private String customerPhone;
    private String consultant_id;
    private String consultant;
    private String carType;
    private String carNo;
    private String vinNumber;
    private String policyNo;
    /**
     * InsuranceDao stores this, like createdOn, as milliseconds since the epoch in an INTEGER
     * column.
     */
    private Date insuranceEndOn;
    private String insuranceCompany;
    private String premium;
    private Date createdOn;
    private String userId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Customer customer;
    /**
     * The customerId that the cached customer was loaded or set for; a mismatch with customerId
     * forces a reload.
     */
    private Long customer__resolvedKey;

    public Insurance() {
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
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

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getConsultant_id() {
        return consultant_id;
    }

    public void setConsultant_id(String consultant_id) {
        this.consultant_id = consultant_id;
    }

    public String getConsultant() {
        return consultant;
    }

    public void setConsultant(String consultant) {
        this.consultant = consultant;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo = carNo;
    }

    public String getVinNumber() {
        return vinNumber;
    }

    public void setVinNumber(String vinNumber) {
        this.vinNumber = vinNumber;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public Date getInsuranceEndOn() {
        return insuranceEndOn;
    }

    public void setInsuranceEndOn(Date insuranceEndOn) {
        this.insuranceEndOn = insuranceEndOn;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getPremium() {
        return premium;
    }

    public void setPremium(String premium) {
        this.premium = premium;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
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
        // Reloads when nothing is cached or customerId changed since, e.g. cached for 5, then
        // setCustomerId(7) makes the next call load customer 7. A null customerId never counts as
        // cached, so each call takes this branch.
        if (customer__resolvedKey == null || !customer__resolvedKey.equals(__key)) {
            // Only an entity whose session was injected can resolve the link; otherwise this
            // throws.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CustomerDao targetDao = daoSession.getCustomerDao();
            Customer customerNew = targetDao.load(__key);
            // The lookup runs outside the lock; under it, customer and its key are written
            // together.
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
            // Copies the customer's id into the foreign key so the link is saved on the next
            // insert or update. Matching the cache key lets getCustomer return this object without
            // a query.
            customerId = customer == null ? null : customer.getId();
            customer__resolvedKey = customerId;
        }
    }

}
