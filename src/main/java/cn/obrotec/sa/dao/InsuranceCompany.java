package cn.obrotec.sa.dao;

/**
 * Entity for one insurance company of the dictionary; mapped to table INSURANCE_COMPANY.
 */
public class InsuranceCompany {

    private String id;
    private String name;
    private String userId;

    public InsuranceCompany() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
