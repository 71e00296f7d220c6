/*
 * Holds one user record as eight string fields, each with a getter and setter. UserDao copies them
 * to and from the USER table, where only the id column is declared NOT NULL.
 */
package cn.obrotec.sa.dao;

/**
 * Entity for one signed-in user; mapped to table USER.
 */
public class User {

    /**
     * Primary key of the USER row; UserDao binds it without a null check, so set it before saving.
     */
    private String id;
    private String name;
    private String phone;
    private String image;
    private String companyId;
    private String companyName;
    private String monitorLevel;
    /**
     * Roles are kept as one string; nothing here splits or checks it.
     */
    private String roles;

    public User() {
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getMonitorLevel() {
        return monitorLevel;
    }

    public void setMonitorLevel(String monitorLevel) {
        this.monitorLevel = monitorLevel;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

}
