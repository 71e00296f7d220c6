package cn.obrotec.sa.dao;

/**
 * Entity for one job group of the dictionary; mapped to table JOB_GROUP.
 */
public class JobGroup {

    private String id;
    private String name;

    public JobGroup() {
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

}
