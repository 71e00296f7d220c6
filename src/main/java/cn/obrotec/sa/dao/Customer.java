package cn.obrotec.sa.dao;

import java.util.Date;

/**
 * Entity for one customer of a consultant; mapped to table CUSTOMER.
 */
public class Customer {

    private Long id;
    private String remoteId;
    private String name;
    private String age;
    private String phone;
    private String sex;
    private String job;
    private String consultantId;
    private String consultant;
    private String carType;
    private String carNumber;
    private Date purchasedOn;
    private Date insurancePreEndOn;
    private Integer insurancePreEndOnMonth;
    private Date insuranceEndOn;
    private Integer insuranceEndOnMonth;
    private String insuranceCompany;
    private Integer insurancePrice;
    private String customerLevel;
    private String latestTrackState;
    private Date latestTrackDate;
    private Integer historyCount;
    private Date createdOn;
    private Date modifiedOn;
    private String userId;
    private Boolean isSync;

    public Customer() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getConsultantId() {
        return consultantId;
    }

    public void setConsultantId(String consultantId) {
        this.consultantId = consultantId;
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

    public String getCarNumber() {
        return carNumber;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public Date getPurchasedOn() {
        return purchasedOn;
    }

    public void setPurchasedOn(Date purchasedOn) {
        this.purchasedOn = purchasedOn;
    }

    public Date getInsurancePreEndOn() {
        return insurancePreEndOn;
    }

    public void setInsurancePreEndOn(Date insurancePreEndOn) {
        this.insurancePreEndOn = insurancePreEndOn;
    }

    public Integer getInsurancePreEndOnMonth() {
        return insurancePreEndOnMonth;
    }

    public void setInsurancePreEndOnMonth(Integer insurancePreEndOnMonth) {
        this.insurancePreEndOnMonth = insurancePreEndOnMonth;
    }

    public Date getInsuranceEndOn() {
        return insuranceEndOn;
    }

    public void setInsuranceEndOn(Date insuranceEndOn) {
        this.insuranceEndOn = insuranceEndOn;
    }

    public Integer getInsuranceEndOnMonth() {
        return insuranceEndOnMonth;
    }

    public void setInsuranceEndOnMonth(Integer insuranceEndOnMonth) {
        this.insuranceEndOnMonth = insuranceEndOnMonth;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public Integer getInsurancePrice() {
        return insurancePrice;
    }

    public void setInsurancePrice(Integer insurancePrice) {
        this.insurancePrice = insurancePrice;
    }

    public String getCustomerLevel() {
        return customerLevel;
    }

    public void setCustomerLevel(String customerLevel) {
        this.customerLevel = customerLevel;
    }

    public String getLatestTrackState() {
        return latestTrackState;
    }

    public void setLatestTrackState(String latestTrackState) {
        this.latestTrackState = latestTrackState;
    }

    public Date getLatestTrackDate() {
        return latestTrackDate;
    }

    public void setLatestTrackDate(Date latestTrackDate) {
        this.latestTrackDate = latestTrackDate;
    }

    public Integer getHistoryCount() {
        return historyCount;
    }

    public void setHistoryCount(Integer historyCount) {
        this.historyCount = historyCount;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(Date modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Boolean getIsSync() {
        return isSync;
    }

    public void setIsSync(Boolean isSync) {
        this.isSync = isSync;
    }

    /** Links the to-one user by copying its key. */
    public void setUser(User user) {
        userId = user == null ? null : user.getId();
    }

}
